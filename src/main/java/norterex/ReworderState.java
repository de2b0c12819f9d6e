package norterex;

import org.jetbrains.annotations.NotNull;

public interface ReworderState extends AiFeatureState
{
    @NotNull
    AiConfiguration getConfiguration();

    @NotNull
    RepositoryState getRepositoryState();

    /**
     * @return the commits of the current branch that are not on its tracked branch.
     */
    @NotNull
    CommitSource getBranchCommits();
}
