/*
 * Wraps one JGit index entry at a single stage, plus optional submodule lock info, and exposes its
 * id, type, flags, size and modification time. The static helpers accept null so callers can pass
 * a possibly missing stage directly.
 */
package norterex;

import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.Nullable;

/**
 * Index-side data of an entry (one stage).
 */
final class LfsInfo
{
    final DirCacheEntry entry;
    @Nullable
    private final LockInfo lockInfo;

    LfsInfo(DirCacheEntry entry, @Nullable LockInfo lockInfo)
    {
        super();
        this.entry = entry;
        this.lockInfo = lockInfo;
    }

    ObjectId getObjectId()
    {
        return entry.getObjectId();
    }

    ObjectType getType()
    {
        return ObjectType.of(entry.getFileMode());
    }

    boolean isAssumeValid()
    {
        return entry.isAssumeValid();
    }

    boolean isSkipWorktree()
    {
        return entry.isSkipWorkTree();
    }

    boolean isIntentToAdd()
    {
        return entry.isIntentToAdd();
    }

    long getSize()
    {
        // The index holds length as a 32-bit value; reading it unsigned keeps sizes between 2 GiB
        // and 4 GiB positive.
        return Integer.toUnsignedLong(entry.getLength());
    }

    int getModified()
    {
        // Whole seconds since the epoch, narrowed to int.
        return (int) entry.getLastModifiedInstant().getEpochSecond();
    }

    @Nullable
    static ObjectId objectIdOf(@Nullable LfsInfo info)
    {
        return info != null ? info.getObjectId() : null;
    }

    @Nullable
    static LockInfo lockInfoOf(@Nullable LfsInfo info)
    {
        return info != null ? info.lockInfo : null;
    }
}
