package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host's snapshot of one repository.
 */
public interface RepositoryState
{
    @NotNull
    Path getRepositoryRoot();

    @Nullable
    CommitId getHead();

    @Nullable
    Commit getHeadCommitInfo();

    @NotNull
    RepositoryStateKind getState();

    /**
     * @return the full name of the upstream ref, e.g. refs/remotes/origin/main.
     */
    @Nullable
    Config getTrackedBranch();

    @NotNull
    RefsSnapshot getRefs();
}
