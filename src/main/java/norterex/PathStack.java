/*
 * Tracks the work-tree directories entered during a walk as root-relative, slash-separated paths,
 * and builds FileInfo records for entries in the top directory. fileInfo takes its parent path
 * from peek, so a file's directory must be pushed before its entries are read and popped after.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * The work-tree directories open in the walk.
 */
final class PathStack
{
    private final Path root;
    private final Boolean useIndexCache;
    private final Deque<Config> stack = new ArrayDeque<>();

    PathStack(Path root, Boolean useIndexCache)
    {
        super();
        this.root = root;
        this.useIndexCache = useIndexCache;
    }

    Config push(Path directory)
    {
        // With root /w, the directory /w/src/main is pushed as src/main on every platform.
        Config path = Config.fromPath(root.relativize(directory).toString().replace(File.separatorChar, '/'));
        stack.push(path);
        return path;
    }

    Config peek()
    {
        return stack.peek();
    }

    Config pop()
    {
        return stack.pop();
    }

    boolean isEmpty()
    {
        return stack.isEmpty();
    }

    FileInfo fileInfo(Path file, BasicFileAttributes attributes, StatusTracker tracker) throws IOException
    {
        PosixFileAttributeView view = Files.getFileAttributeView(file, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        // Without a POSIX attribute view, executable is false; NOFOLLOW_LINKS reads a symlink's
        // own attributes, not its target's.
        boolean executable = view != null && view.readAttributes().permissions().contains(PosixFilePermission.OWNER_EXECUTE);
        // A null useIndexCache counts as false.
        return new FileInfo(peek().resolve(Config.ofName(file.getFileName().toString())),
                            attributes.isDirectory() ? PathKind.DIR : PathKind.FILE, file, attributes.size(),
                            attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS), attributes.isSymbolicLink(), executable,
                            Boolean.TRUE.equals(useIndexCache), tracker);
    }
}
