/*
 * Formats a path for display as absolute and normalized, so a/../b with working directory /w
 * prints as /w/b.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class PathUtil
{
    private PathUtil()
    {
    }

    @NotNull
    public static String toDisplayString(@NotNull Path path)
    {
        return path.toAbsolutePath().normalize().toString();
    }
}
