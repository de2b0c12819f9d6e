package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host's view of the working tree's changes.
 */
public interface WorkingTreeChanges
{
    @Nullable
    IndexState getIndexState();

    @NotNull
    Set<Config> getStagedFiles();

    @NotNull
    Set<Config> getModifiedFiles();

    @NotNull
    Set<Config> getConflictFiles();
}
