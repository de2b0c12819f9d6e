/*
 * Holds what a work-tree walk recorded about one path: its kind, on-disk file, size, modification
 * time in nanoseconds and several flags. A null file means the path does not exist.
 * computeObjectId delegates hashing to the tracker, so it needs one to have been supplied.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.Nullable;

/**
 * A work-tree path as found by the walk.
 */
class FileInfo
{
    /**
     * path, inaccessible, kind and lfsPointer stay mutable after construction, while the file and
     * stat fields are final.
     */
    Config path;
    boolean inaccessible;
    PathKind kind;
    @Nullable
    final Path file;
    final long size;
    final long modifiedNanos;
    final boolean symlink;
    final boolean executable;
    final boolean statTrusted;
    @Nullable
    final StatusTracker tracker;
    boolean lfsPointer;

    FileInfo(Config path, PathKind kind, @Nullable Path file, long size, long modifiedNanos, boolean symlink, boolean executable,
             boolean statTrusted, @Nullable StatusTracker tracker)
    {
        super();
        this.path = path;
        this.kind = kind;
        this.file = file;
        this.size = size;
        this.modifiedNanos = modifiedNanos;
        this.symlink = symlink;
        this.executable = executable;
        this.statTrusted = statTrusted;
        this.tracker = tracker;
    }

    boolean exists()
    {
        return file != null;
    }

    PathKind getKind()
    {
        return kind;
    }

    long getSize()
    {
        return size;
    }

    long getModifiedNanos()
    {
        return modifiedNanos;
    }

    ObjectId computeObjectId() throws IOException, StatusException
    {
        // The tracker hashes this entry; it must not be null here, so a FileInfo built without a
        // tracker cannot compute its id.
        return Asserts.notNull(tracker).computeObjectId(this);
    }
}
