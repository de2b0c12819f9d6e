package norterex;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PathResolver
{
    private PathResolver()
    {
    }

    /**
     * @return the absolute path unchanged, else the first existing file next to baseFile or in the settings directory,
     * else null.
     */
    @Nullable
    static Path resolve(@NotNull String path, @NotNull Path baseFile, @NotNull Path settingsDirectory)
    {
        Path p;
        try {
            p = Path.of(path);
        }
        catch (InvalidPathException e) {
            return null;
        }
        if (p.isAbsolute()) {
            return p;
        }
        Path parent = baseFile.toAbsolutePath().getParent();
        if (parent != null && Files.isRegularFile(parent.resolve(p))) {
            return parent.resolve(p);
        }
        Path inSettings = settingsDirectory.resolve(p);
        return Files.isRegularFile(inSettings) ? inSettings : null;
    }
}
