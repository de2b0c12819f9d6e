package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The text of a note as stored.
 */
final class StoredNote
{
    private final String text;

    StoredNote(@NotNull String text)
    {
        super();
        this.text = text;
    }

    @NotNull
    String getText()
    {
        return text;
    }
}
