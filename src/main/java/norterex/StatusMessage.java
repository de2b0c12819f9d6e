package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A text for the host's status line.
 */
public record StatusMessage(@NotNull String text)
{
    @NotNull
    public static StatusMessage of(@NotNull String text)
    {
        return new StatusMessage(text);
    }
}
