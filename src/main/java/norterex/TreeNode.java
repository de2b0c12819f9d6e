/*
 * Builds a tree of index directories. add routes each entry down by its first path segment,
 * creating child nodes on demand. computeExcluded marks subtrees bottom-up, and visitChildren
 * walks files and subdirectories together by name.
 */
package norterex;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiPredicate;

/**
 * One directory of the index.
 */
final class TreeNode extends EntryBase
{
    final Map<String, IndexEntry> entries = new TreeMap<>();
    final Map<String, TreeNode> children = new TreeMap<>();
    private boolean excluded;

    TreeNode(Config path)
    {
        super(path);
    }

    void add(IndexEntry entry)
    {
        String rest = entry.getPath().relativeTo(getPath()).toPathString();
        // Example: node a with entry a/b/c.txt gives rest b/c.txt, so child b receives the entry
        // and stores it as c.txt.
        int slash = rest.indexOf('/');
        if (slash < 0) {
            entries.put(rest, entry);
        } else {
            String name = rest.substring(0, slash);
            children.computeIfAbsent(name, n -> new TreeNode(getPath().resolve(Config.ofName(n)))).add(entry);
        }
    }

    /**
     * Marks the directories whose index entries all have skip-worktree (sparse checkout).
     */
    boolean computeExcluded()
    {
        // Starting from isDirectory means an empty node is never excluded.
        boolean all = isDirectory();
        for (IndexEntry entry : entries.values()) {
            LfsInfo info = entry.getLfsInfo();
            all &= info != null && info.isSkipWorktree();
        }
        for (TreeNode child : children.values()) {
            // The &= operator does not short-circuit, so every child still gets its own flag
            // computed after all has turned false.
            all &= child.computeExcluded();
        }
        excluded = all;
        return all;
    }

    List<Config> getPaths()
    {
        return List.of(getPath());
    }

    void visitChildren(BiPredicate<IndexEntry, TreeNode> visitor)
    {
        TreeSet<String> names = new TreeSet<>(entries.keySet());
        names.addAll(children.keySet());
        for (String name : names) {
            // A name can be both a file entry and a directory, and then both arguments are
            // non-null; a false return stops the walk.
            if (!visitor.test(entries.get(name), children.get(name))) {
                return;
            }
        }
    }

    boolean isDirectory()
    {
        return !entries.isEmpty() || !children.isEmpty();
    }

    boolean isExcluded()
    {
        return excluded;
    }
}
