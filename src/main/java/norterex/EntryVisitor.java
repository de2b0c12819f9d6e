/*
 * Walks the work tree through the FileVisitor callbacks and matches each path against the index
 * tree. pathStack holds the open directories, and nodeCache maps each open directory path to its
 * index node. For every file or directory, lookup finds the matching index entries and the child
 * tree node under the parent node, and the scanner receives the paths inside the requested ranges.
 * visited marks the index items found on disk. When a directory is left, its unmarked children are
 * added to pending, as are tree nodes met by a file or by a failed visit. Popping the root sets
 * scope.fullScan from whether the index is outdated.
 */
package norterex;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.Nullable;

/**
 * Walks the work tree, matches each directory's children against the index tree and hands them to the scanner;
 * index entries not found in the work tree are collected as pending entries.
 */
final class EntryVisitor extends SimpleFileVisitor<Path>
{
    private final StatusScanner scanner;
    private final Path root;
    private final ScanState scope;
    private final StatusSink sink;
    private final PathStack pathStack;
    private final boolean caseAware;
    /**
     * The index node of each open directory. It is filled in preVisitDirectory and emptied in
     * postVisitDirectory, and lookup reads the parent's node from it.
     */
    private final NodeMap nodeCache;
    private final PathRanges ranges;
    private final VisitedEntries visited;
    /**
     * A scratch list that each lookup clears and refills with matching tree nodes; callers must
     * read it before the next lookup.
     */
    private final NodeList nodeList;
    private final TrackerState trackerState;
    private final StatusTracker tracker;
    /**
     * Output list of PendingEntry items for index entries and nodes that the walk didn't match to
     * a path it could handle as such.
     */
    private final List<PendingEntry> pending;

    // the path being visited: its parent, its index parent node and its index entries (exact name first)
    private Config parent;
    /**
     * This and the other lookup fields are overwritten by every callback, so each callback uses
     * them before any further lookup.
     */
    private Config path;
    @Nullable
    private TreeNode parentNode;
    private List<IndexEntry> same;
    @Nullable
    private IndexEntry entry;
    @Nullable
    private TreeNode node;

    EntryVisitor(StatusScanner scanner, Path root, ScanState scope, StatusSink sink, PathStack pathStack, boolean caseAware,
                 NodeMap nodeCache, PathRanges ranges, VisitedEntries visited, NodeList nodeList, TrackerState trackerState,
                 boolean resolvedSoftLinks, Path repositoryPath, StatusTracker tracker, List<PendingEntry> pending)
    {
        super();
        this.scanner = scanner;
        this.root = root;
        this.scope = scope;
        this.sink = sink;
        this.pathStack = pathStack;
        this.caseAware = caseAware;
        this.nodeCache = nodeCache;
        this.ranges = ranges;
        this.visited = visited;
        this.nodeList = nodeList;
        this.trackerState = trackerState;
        this.tracker = tracker;
        this.pending = pending;
    }

    @Override
    @SneakyThrows
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes)
    {
        // The root is pushed and paired with the index root but gets no lookup, because it has no
        // parent on the stack.
        if (dir.equals(root)) {
            Config rootPath = pathStack.push(dir);
            TreeNode rootNode = scope.scanSource.getIndex().getRoot();
            nodeCache.put(rootPath, rootNode);
            PathState state = ranges.getState(rootPath, false);
            if (state != null) {
                // The root is visited with no entry and an empty match list. Its result is
                // ignored, so the walk always continues into the root.
                scanner.visitEntry(rootPath, null, List.of(), rootNode, state, true, false, scope, sink);
            }
            return FileVisitResult.CONTINUE;
        }
        // A .git directory is never entered.
        if (isDotGit(dir)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        lookup(dir);
        // Marking happens before the submodule and range checks. Index items count as found even
        // when the subtree is skipped, so postVisitDirectory won't queue them.
        nodeList.forEach(n -> visited.markVisited(n, true));
        same.forEach(e -> visited.markVisited(e, false));
        // A submodule entry is reported as a whole, and its work tree is not walked.
        if (entry != null && entry.getKind() == EntryKind.submodule) {
            if (ranges.includes(path, true)) {
                scanner.sendSubmoduleStatus(path, entry, managed(), scope, sink);
            }
            return FileVisitResult.SKIP_SUBTREE;
        }
        if (entry != null && ranges.includes(path, true)) {
            // The full match list is passed only when more than one index entry matched this name.
            scanner.sendEntry(path, pathStack.fileInfo(dir, attributes, tracker), entry, same.size() > 1 ? same : null, scope, managed(), sink);
        }
        PathState state = ranges.getState(path, false);
        // Directories that neither have a range state nor overlap any range are skipped.
        if (state == null && !ranges.overlaps(path)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        // Descent stops when visitEntry returns false or the state is EMPTY. The push comes only
        // after these checks. A subtree skipped here gets no postVisitDirectory call, so pushes
        // and pops stay paired.
        if (state != null && (!scanner.visitEntry(path, entry, same, node, state, true, false, scope, sink) || state == PathState.EMPTY)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        pathStack.push(dir);
        // Only directories with an index node are cached. Children of other directories find no
        // parent node in lookup, so they get no entries or nodes.
        if (node != null) {
            nodeCache.put(path, node);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    @SneakyThrows
    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
    {
        // A file named .git is passed over without a lookup.
        if (isDotGit(file)) {
            return FileVisitResult.CONTINUE;
        }
        lookup(file);
        for (TreeNode n : nodeList) {
            // Index tree nodes that match a file name are queued as pending, together with the
            // parent path and node.
            pending.add(new PendingEntry(parent, parentNode, n.getPath(), null, n, true, false));
        }
        same.forEach(e -> visited.markVisited(e, false));
        if (ranges.includes(path, true)) {
            // The entry may be null, for example for a file with no index entry, and it is still
            // sent.
            scanner.sendEntry(path, pathStack.fileInfo(file, attributes, tracker), entry, same.size() > 1 ? same : null, scope, managed(), sink);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    @SneakyThrows
    public FileVisitResult visitFileFailed(Path file, IOException exc)
    {
        // The error is rethrown if the stack is empty, which means the root itself failed, or if
        // TreeWalker doesn't count it as ignorable.
        if (pathStack.isEmpty() || !TreeWalker.isIgnorableError(file, exc)) {
            throw exc;
        }
        boolean inaccessible = exc instanceof AccessDeniedException;
        lookup(file);
        for (IndexEntry e : same) {
            // Each matching entry is sent once, as a FILE with the inaccessible flag. The shared
            // trackerState is overwritten for this call.
            if (!visited.isVisited(e, false)) {
                visited.markVisited(e, false);
                if (ranges.includes(path, true)) {
                    trackerState.inaccessible = inaccessible;
                    trackerState.kind = PathKind.FILE;
                    scanner.sendEntry(path, trackerState, e, null, scope, managed(), sink);
                }
            }
        }
        for (TreeNode n : nodeList) {
            // The nodes are marked visited as they are queued, so postVisitDirectory won't queue
            // them a second time.
            visited.markVisited(n, true);
            pending.add(new PendingEntry(parent, parentNode, n.getPath(), null, n, false, inaccessible));
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    @SneakyThrows
    public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException exc)
    {
        // exc is non-null when reading the directory failed; only ignorable errors continue.
        if (exc != null && !TreeWalker.isIgnorableError(dir, exc)) {
            throw exc;
        }
        boolean inaccessible = exc instanceof AccessDeniedException;
        // Pops the path pushed in preVisitDirectory.
        Config dirPath = pathStack.pop();
        TreeNode dirNode = nodeCache.remove(dirPath);
        if (dirNode != null) {
            // Every child entry or subtree of this directory that no walked path marked is queued
            // with this directory as its parent. inaccessible records a denied listing.
            dirNode.visitChildren((e, t) -> {
                if (e != null && !visited.isVisited(e, false)) {
                    pending.add(new PendingEntry(dirPath, dirNode, e.getPath(), e, null, false, inaccessible));
                }
                if (t != null && !visited.isVisited(t, true)) {
                    pending.add(new PendingEntry(dirPath, dirNode, t.getPath(), null, t, false, inaccessible));
                }
                return true;
            });
        }
        if (pathStack.isEmpty()) {
            // This runs once, when the root is popped at the end of the walk.
            scope.fullScan = scope.scanSource.getIndex().isOutdated();
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * The final name is compared exactly, so only ".git" matches.
     */
    private static boolean isDotGit(Path file)
    {
        return file.getFileName().toString().equals(".git");
    }

    /**
     * Fills parent, path, parentNode, same, entry and node for file, relative to the top of
     * pathStack. When the parent has no cached node, same stays empty and entry and node stay
     * null.
     */
    private void lookup(Path file)
    {
        String name = file.getFileName().toString();
        parent = pathStack.peek();
        path = parent.resolve(Config.ofName(name));
        parentNode = nodeCache.get(parent);
        same = new ArrayList<>();
        nodeList.clear();
        if (parentNode != null) {
            ScanSource.addMatches(parentNode.entries, name, caseAware, same);
        }
        // Per the field comment, the exact-name match comes first in same, so entry is the
        // preferred match.
        entry = same.isEmpty() ? null : same.getFirst();
        // findChild also fills nodeList, which was cleared above.
        node = parentNode == null ? null : scope.fileTree.findChild(parentNode, path, nodeList);
    }

    /**
     * A path counts as managed unless scope.scanned already contains it.
     */
    private boolean managed()
    {
        return !scope.scanned.contains(path);
    }
}
