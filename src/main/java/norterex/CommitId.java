/*
 * Value type wrapping a JGit ObjectId; equality, hashing and ordering all go through the hash.
 */
package norterex;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * The id of a commit.
 */
public final class CommitId implements Comparable<CommitId>
{
    private final ObjectId hash;

    private CommitId(@NotNull ObjectId hash)
    {
        super();
        this.hash = hash;
    }

    @NotNull
    public static CommitId of(@NotNull AnyObjectId id)
    {
        // copy() yields an immutable ObjectId, so later changes to a mutable id passed in do not
        // reach this one.
        return new CommitId(id.copy());
    }

    @NotNull
    public ObjectId getHash()
    {
        return hash;
    }

    @NotNull
    public String toHexString()
    {
        return hash.name();
    }

    public int compareWith(@NotNull CommitId other)
    {
        // Ordering is JGit's byte-wise comparison of the raw hash, which is consistent with
        // equals.
        return hash.compareTo(other.hash);
    }

    @Override
    public int compareTo(@NotNull CommitId other)
    {
        return compareWith(other);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof CommitId other && hash.equals(other.hash);
    }

    @Override
    public int hashCode()
    {
        return hash.hashCode();
    }

    @Override
    public String toString()
    {
        return toHexString();
    }
}
