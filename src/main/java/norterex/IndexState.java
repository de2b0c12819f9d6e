/*
 * Exposes an optional commit id and whether changes are staged.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface IndexState
{
    @Nullable
    CommitId getCommit();

    boolean isStaged();
}
