package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One difference of the host's diff model.
 */
public interface TextDifference
{
    @NotNull
    DifferenceKind getType();

    /**
     * @return the matching difference on the other side.
     */
    @Nullable
    TextDifference getCounterpart();

    /**
     * @return the 0-based index of the line in the old text.
     */
    int getOldLineIndex();

    /**
     * @return the 0-based index of the line in the new text.
     */
    int getNewLineIndex();
}
