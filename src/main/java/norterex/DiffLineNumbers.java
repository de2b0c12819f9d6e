package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The 1-based line numbers of a difference on both sides.
 */
public class DiffLineNumbers
{
    /**
     * @return the line number or null if the line is not in the old text.
     */
    @Nullable
    public Integer getOldLineNumber(@NotNull TextDifference difference)
    {
        if (difference.getType().isAuxiliary() || difference.getType().isRightOnly()) {
            return null;
        }
        return difference.getOldLineIndex() + 1;
    }

    /**
     * @return the line number or null if the line is not in the new text.
     */
    @Nullable
    public Integer getNewLineNumber(@NotNull TextDifference difference)
    {
        if (difference.getType().isAuxiliary() || difference.getType().isLeftOnly()) {
            return null;
        }
        return difference.getNewLineIndex() + 1;
    }
}
