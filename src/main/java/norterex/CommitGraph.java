package norterex;

import java.io.IOException;

import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * Queries on the commit graph.
 */
final class CommitGraph
{
    private CommitGraph()
    {
    }

    /**
     * @return true if ancestor is an ancestor of (or equal to) descendant.
     */
    static boolean isAncestor(@NotNull CommitNode descendant, @NotNull CommitNode ancestor, @NotNull CommitCache cache, @NotNull Progress progress) throws GitException
    {
        try (RevWalk walk = new RevWalk(cache.getRepository().getJGitRepository())) {
            return walk.isMergedInto(walk.parseCommit(ancestor.id().getHash()), walk.parseCommit(descendant.id().getHash()));
        }
        catch (IOException e) {
            throw new GitException(e);
        }
    }
}
