package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The host's state of the commit log of one repository.
 */
public interface RepoState
{
    @NotNull
    AiConfiguration getAnnotationModel();

    @NotNull
    LogSnapshot getSnapshot();

    @NotNull
    RefLookup getRefLookup();

    @NotNull
    Set<CommitId> getVisibleCommitIds();
}
