/*
 * Wraps a TextLineReader and counts each non-null line it returns, so callers can ask how many
 * lines have been read so far.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class CountingLineSource
{
    private final TextLineReader source;
    private int count;

    public CountingLineSource(TextLineReader source)
    {
        super();
        this.source = source;
    }

    public int getCount()
    {
        return count;
    }

    @Nullable
    public String readLine()
        throws IOException
    {
        String s = source.readLine();
        // End of input returns null and leaves the count unchanged.
        if (s != null) {
            ++count;
        }
        return s;
    }
}
