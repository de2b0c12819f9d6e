/*
 * Collapses JGit's repository states into seven kinds, one per ongoing operation, through the
 * switch in of.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The operation a repository is in.
 */
public enum RepositoryStateKind
{
    NORMAL, MERGING, REBASING, CHERRY_PICKING, REVERTING, BISECTING, APPLYING;

    @NotNull
    public static RepositoryStateKind of(@NotNull org.eclipse.jgit.lib.RepositoryState state)
    {
        return switch (state) {
            // A bare repository counts as NORMAL; each resolved or sub-variant joins its
            // operation, e.g. MERGING_RESOLVED gives MERGING and REBASING_INTERACTIVE gives
            // REBASING.
            case SAFE, BARE -> NORMAL;
            case MERGING, MERGING_RESOLVED -> MERGING;
            case REBASING, REBASING_REBASING, REBASING_MERGE, REBASING_INTERACTIVE -> REBASING;
            case CHERRY_PICKING, CHERRY_PICKING_RESOLVED -> CHERRY_PICKING;
            case REVERTING, REVERTING_RESOLVED -> REVERTING;
            case BISECTING -> BISECTING;
            case APPLY -> APPLYING;
        };
    }
}
