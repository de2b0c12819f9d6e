package norterex;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads lines, maintaining a current line number.
 */
public final class PushbackLineReader
{
    private final List pending;
    private final CountingLineSource reader;
    /**
     * Counts every readLine call, including the one returning null at end of input; pushBack takes
     * one off.
     */
    private int lineNumber;
    private String current;

    public PushbackLineReader(@NotNull CountingLineSource reader)
    {
        super();
        pending = new LinkedList();
        this.reader = reader;
    }

    /**
     * Returns the current line number.
     */
    public int getLineNumber()
    {
        // Fails before the first readLine, because no line has been read yet.
        Asserts.isTrue(lineNumber > 0);
        return lineNumber;
    }

    /**
     * Reads the next line.
     *
     * @return the line or null if EOF is reached.
     */
    @Nullable
    public String readLine()
        throws IOException
    {
        if (pending.size() > 0) {
            // Pushed-back lines are returned first, most recent first.
            current = (String) pending.removeFirst();
        }
        else {
            current = reader.readLine();
        }

        ++lineNumber;

        return current;
    }

    /**
     * Pushes the current line back, causing readLine to return the same line again.
     */
    public void pushBack()
    {
        // Only the line returned by the last readLine can be pushed back, and only once; clearing
        // current makes a second call fail.
        Asserts.notNull(current);
        pending.addFirst(current);
        current = null;

        --lineNumber;
    }
}
