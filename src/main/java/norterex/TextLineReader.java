package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Source of text lines; provided by the host (e.g. BufferedReader::readLine).
 */
public interface TextLineReader
{
    /**
     * @return the next line without its terminator, or null at the end.
     */
    @Nullable
    String readLine()
        throws IOException;
}
