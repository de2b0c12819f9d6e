/*
 * Builds a combined view of a repository's index and its HEAD tree, one IndexEntry per path. read
 * loads the on-disk index, records each stage of each path, notes whether gitlink entries are
 * checked out, then walks HEAD's tree recursively and attaches the HEAD blob id and type to
 * matching or new entries. The entries, sorted by path string, are fed into a node tree rooted at
 * the empty path, after which excluded state is computed once. Any I/O failure becomes a
 * StatusException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.TreeWalk;

import org.jetbrains.annotations.Nullable;

/**
 * The index of a repository merged with its HEAD tree.
 */
public final class Index
{
    private final Repository repository;
    /**
     * Kept so callers can ask whether the index file changed since it was read.
     */
    final DirCache dirCache;
    private final List<IndexEntry> entries;
    private final TreeNode root = new TreeNode(Config.fromPath(""));

    private Index(Repository repository, DirCache dirCache, List<IndexEntry> entries)
    {
        super();
        this.repository = repository;
        this.dirCache = dirCache;
        this.entries = entries;
        // Every entry is added before computeExcluded, which runs once over the finished tree.
        entries.forEach(root::add);
        root.computeExcluded();
    }

    static Index read(Repository repository) throws StatusException
    {
        try {
            org.eclipse.jgit.lib.Repository git = repository.getJGitRepository();
            DirCache dirCache = DirCache.read(git.getIndexFile(), git.getFS());
            // A TreeMap keyed by path string merges index and HEAD data for the same path and
            // yields entries in sorted order.
            Map<String, IndexEntry> entries = new TreeMap<>();
            for (int i = 0; i < dirCache.getEntryCount(); i++) {
                DirCacheEntry e = dirCache.getEntry(i);
                LockInfo lockInfo = null;
                if (e.getFileMode() == FileMode.GITLINK) {
                    Path dir = repository.getFile(Config.fromPath(e.getPathString()));
                    // Lock info reports absent when the submodule directory is missing,
                    // uninitialized when it has no .git, and no flags otherwise.
                    lockInfo = new LockInfo(!Files.isDirectory(dir) ? EnumSet.of(LockFlag.absent)
                            : !Files.exists(dir.resolve(".git")) ? EnumSet.of(LockFlag.uninitialized) : EnumSet.noneOf(LockFlag.class));
                }
                // Each stage number fills its own slot, so a conflicted path with stages 1, 2 and
                // 3 still gets a single entry.
                entries.computeIfAbsent(e.getPathString(), p -> new IndexEntry(Config.fromPath(p))).stages[e.getStage()] = new LfsInfo(e, lockInfo);
            }
            // resolve gives null in a repository without commits, so the HEAD walk is skipped and
            // every head stays null.
            ObjectId head = git.resolve("HEAD^{tree}");
            if (head != null) {
                try (TreeWalk walk = new TreeWalk(git)) {
                    walk.addTree(head);
                    // Recursive walking reports files and gitlinks, not intermediate directories.
                    walk.setRecursive(true);
                    while (walk.next()) {
                        entries.computeIfAbsent(walk.getPathString(), p -> new IndexEntry(Config.fromPath(p))).head =
                                new LfsData(walk.getObjectId(0), ObjectType.of(walk.getFileMode(0)));
                    }
                }
            }
            return new Index(repository, dirCache, new ArrayList<>(entries.values()));
        }
        catch (IOException e) {
            throw new StatusException(e);
        }
    }

    Repository getRepository()
    {
        return repository;
    }

    TreeNode getRoot()
    {
        return root;
    }

    List<IndexEntry> getEntries()
    {
        return entries;
    }

    boolean isOutdated() throws IOException
    {
        return dirCache.isOutdated();
    }

    @Nullable
    static ConflictKind conflictKindOf(IndexEntry entry)
    {
        boolean s1 = entry.getStage(1) != null;
        boolean s2 = entry.getStage(2) != null;
        boolean s3 = entry.getStage(3) != null;
        if (!s1 && !s2 && !s3) {
            return null;
        }
        if (s2 && s3) {
            return ConflictKind.both;
        }
        if (s2) {
            return s1 ? ConflictKind.theirs : ConflictKind.theirsOnly;
        }
        return s1 ? ConflictKind.ours : ConflictKind.oursOnly;
    }
}
