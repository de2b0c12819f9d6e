package norterex;

import lombok.AllArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * An index entry or directory that the walk did not find, processed after the walk.
 */
@AllArgsConstructor
final class PendingEntry
{
    final Config parentPath;
    final TreeNode parentTree;
    final Config path;
    @Nullable
    final IndexEntry entry;
    @Nullable
    final TreeNode tree;
    final boolean fileTree;
    final boolean inaccessible;
}
