/*
 * Walks the work tree with Files.walkFileTree and decides which traversal errors may be skipped.
 */
package norterex;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * Walks the work tree; symbolic links are files, as in Git.
 */
final class TreeWalker
{
    TreeWalker(Boolean useIndexCache)
    {
        super();
    }

    void walk(Path root, EntryVisitor visitor) throws IOException
    {
        Files.walkFileTree(root, visitor);
    }

    static boolean isIgnorableError(Path path, IOException e)
    {
        // Only access denial, a vanished file or a link loop is ignorable and logged at debug; any
        // other IOException returns false.
        boolean ignorable = e instanceof AccessDeniedException || e instanceof NoSuchFileException || e instanceof FileSystemLoopException;
        if (ignorable) {
            StatusScanner.traversalLog.debug("Skipping " + path + ": " + e);
        }
        return ignorable;
    }
}
