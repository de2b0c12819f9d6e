/*
 * Receives a compare one row at a time. One-sided rows carry a single text and line number, and
 * two-sided rows carry both sides.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the rows of a file compare.
 */
public interface DiffOutput
{
    void writeRemoved(@NotNull String text, int lineNo);

    void writeAdded(@NotNull String text, int lineNo);

    /**
     * Either text of an equal row may be null.
     */
    void writeEqual(@Nullable String left, @Nullable String right, int leftLineNo, int rightLineNo);

    void writeChanged(String left, String right, int leftLineNo, int rightLineNo);
}
