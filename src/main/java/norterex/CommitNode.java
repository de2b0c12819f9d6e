/*
 * Record wrapping one commit id, as used by CommitGraph.isAncestor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record CommitNode(@NotNull CommitId id)
{
}
