/*
 * Two small I/O helpers: checking whether a directory is empty, and reading a stream to its end.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

final class Streams
{
    private Streams()
    {
    }

    static boolean isEmptyDirectory(Path dir)
    {
        // The listing is closed by try-with-resources; an I/O failure is rethrown as
        // UncheckedIOException, so callers need no throws clause.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            return !stream.iterator().hasNext();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }
}
