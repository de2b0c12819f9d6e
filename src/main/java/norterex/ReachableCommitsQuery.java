/*
 * Walks from every ref target, removes each visited commit from the given set and collects it in
 * walk order. The caller's set is changed: afterwards it holds the commits no ref reaches, and the
 * walk stops early once the set is empty.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Of the given commits, those still reachable from a ref, newest first.
 */
final class ReachableCommitsQuery implements GitQuery<Repository, List<CommitId>>
{
    private final Set<CommitId> reached;

    ReachableCommitsQuery(@NotNull Set<CommitId> reached)
    {
        super();
        this.reached = reached;
    }

    @Override
    public List<CommitId> apply(@NotNull Repository repo) throws GitException
    {
        ReachabilityWalk walk = repo.createReachabilityWalk();
        repo.getRefs().getTargets().forEach(walk::addStart);
        List<CommitId> result = new ArrayList<>();
        for (CommitId c; !reached.isEmpty() && (c = walk.next()) != null; ) {
            if (reached.remove(c)) {
                result.add(c);
            }
        }
        walk.close();
        return result;
    }
}
