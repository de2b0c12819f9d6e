/*
 * Holds one parsed diff line: its type and its text with the leading marker removed. Equality and
 * the hash code use both fields, and the side queries defer to the type, so an EQUAL line counts
 * on both sides.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Represents one line in a diff between two text documents.
 */
public final class DiffLine
{
    private final DiffLineType type;
    private final String text;

    DiffLine(@NotNull DiffLineType type, @NotNull String text)
    {
        super();

        this.type = type;
        this.text = text;
    }

    @Override
    public boolean equals(Object other)
    {
        // Comparing exact classes rather than using instanceof keeps equals symmetric.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }

        DiffLine that = (DiffLine) other;
        return Objects.equals(this.text, that.text) && this.type == that.type;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(text, type);
    }

    /**
     * @return the text of the line without its prefix.
     */
    public String getText()
    {
        return text;
    }

    public boolean isOnOldSide()
    {
        return type.isInOldFile();
    }

    public boolean isOnNewSide()
    {
        return type.isInNewFile();
    }
}
