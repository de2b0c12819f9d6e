/*
 * Snapshot of a parsed JGit commit. The constructor copies out the id, parent ids, full message,
 * committer date and tree id, so the RevCommit and its walk need not outlive this object.
 */
package norterex;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A loaded commit.
 */
public final class Commit
{
    private final CommitId id;
    private final List<CommitId> parentIds;
    private final String message;
    private final Date commitDate;
    private final ObjectId treeId;

    /**
     * The commit must already be parsed, since its committer ident and tree are read here.
     */
    Commit(@NotNull RevCommit commit)
    {
        super();
        this.id = CommitId.of(commit);
        // Stream.toList yields an unmodifiable list in JGit's parent order, with the first parent
        // first.
        this.parentIds = Arrays.stream(commit.getParents()).map(CommitId::of).toList();
        this.message = commit.getFullMessage();
        this.commitDate = Date.from(commit.getCommitterIdent().getWhenAsInstant());
        this.treeId = commit.getTree().getId();
    }

    @NotNull
    public CommitId getId()
    {
        return id;
    }

    @NotNull
    public String getMessage()
    {
        return message;
    }

    @NotNull
    public List<CommitId> getParentIds()
    {
        return parentIds;
    }

    public int getParentCount()
    {
        return parentIds.size();
    }

    @Nullable
    public Date getCommitDate()
    {
        return commitDate;
    }

    @NotNull
    ObjectId getTreeId()
    {
        return treeId;
    }

    @Override
    public String toString()
    {
        return id.toHexString();
    }
}
