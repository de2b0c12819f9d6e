/*
 * Pairs a file type's display description with the pattern a file dialog filters by.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record FileExtensionFilter(@NotNull String description, @NotNull String pattern)
{
}
