package norterex;

/**
 * The lines of one side of a patch chunk.
 */
public final class LineRange
{
    private final int start;
    private final int lineCount;

    public LineRange(int start, int lineCount)
    {
        super();
        this.start = start;
        this.lineCount = lineCount;
    }

    public int getStart()
    {
        return start;
    }

    public int getLineCount()
    {
        return lineCount;
    }
}
