/*
 * Lazily builds a JGit RevWalk over the commits reachable from the added starts and hands them out
 * one per next call; isReachable drains it, looking for the target. Starts must be added before
 * the first next, because the walk is built then and later starts are not used. The walk closes
 * itself when it runs out and on an I/O error.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks the commits reachable from the start commits.
 */
public final class ReachabilityWalk
{
    private final org.eclipse.jgit.lib.Repository jgit;
    private final List<CommitId> starts = new ArrayList<>();
    private CommitId target;
    private RevWalk walk;

    ReachabilityWalk(@NotNull org.eclipse.jgit.lib.Repository jgit)
    {
        super();
        this.jgit = jgit;
    }

    public void addStart(@NotNull CommitId id)
    {
        starts.add(id);
    }

    public void setTarget(@NotNull CommitId id)
    {
        target = id;
    }

    /**
     * @return the next reachable commit, or null at the end.
     */
    @Nullable
    public CommitId next() throws GitException
    {
        try {
            // A start that names something other than a commit is skipped, but a missing object
            // throws IOException and ends the whole walk.
            if (walk == null) {
                walk = new RevWalk(jgit);
                for (CommitId start : starts) {
                    try {
                        walk.markStart(walk.parseCommit(start.getHash()));
                    }
                    catch (IncorrectObjectTypeException e) {
                        // not a commit
                    }
                }
            }
            RevCommit commit = walk.next();
            if (commit == null) {
                walk.close();
                return null;
            }
            return CommitId.of(commit);
        }
        catch (IOException e) {
            walk.close();
            throw new GitException(e);
        }
    }

    void close()
    {
        if (walk != null) {
            walk.close();
        }
    }

    public boolean isReachable() throws GitException
    {
        try {
            for (CommitId c = next(); c != null; c = next()) {
                // With no target set, equals(null) never matches, so the whole history is walked
                // before false is returned.
                if (c.equals(target)) {
                    return true;
                }
            }
            return false;
        }
        finally {
            walk.close();
        }
    }
}
