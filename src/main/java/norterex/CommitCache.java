/*
 * Memoizes Commit objects per id for one repository; each missing commit is loaded with a fresh
 * RevWalk.
 */
package norterex;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * The loaded commits of a repository; commits are immutable.
 */
public final class CommitCache
{
    private final Repository repository;
    private final Map<CommitId, Commit> commits = new ConcurrentHashMap<>();

    CommitCache(@NotNull Repository repository)
    {
        super();
        this.repository = repository;
    }

    @NotNull
    public Commit getCommit(@NotNull CommitId id) throws GitException
    {
        Commit commit = commits.get(id);
        // Check and put are not atomic, so two threads may both load the same commit; the later
        // put replaces an equivalent value.
        if (commit == null) {
            try (RevWalk walk = new RevWalk(repository.getJGitRepository())) {
                commit = new Commit(walk.parseCommit(id.getHash()));
            }
            catch (IOException e) {
                // Any load failure, including an id that is not a commit in the repository, is
                // wrapped in GitException, and nothing is cached.
                throw new GitException("Failed to load commit " + id, e);
            }
            commits.put(id, commit);
        }
        return commit;
    }

    @NotNull
    Repository getRepository()
    {
        return repository;
    }
}
