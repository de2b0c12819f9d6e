package norterex;

import java.io.IOException;

/**
 * Indicates a syntax error during parsing diff output.
 */
public final class PatchParseException
    extends IOException
{
    /**
     * The reader's line number at the point of the error.
     */
    private final int lineNumber;

    public PatchParseException(String message, PushbackLineReader reader)
    {
        super(message);
        this.lineNumber = reader.getLineNumber();
    }
}
