/*
 * Compares one index entry with its work-tree file in compare, and classifies an entry against its
 * head data in kindOf. compare handles conflicts by hashing against stages 2 and 3, otherwise
 * trusts matching stat data and hashes only when that fails; equal content with differing stat
 * data is queued in pendingWrites, which isDirty reports. Tree lookups honour caseAware through
 * addMatches.
 */
package norterex;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.Nullable;

/**
 * Compares work-tree files with the index.
 */
final class ScanSource
{
    private final Index index;
    private final LfsStatusFilter filter;
    private final ScanOptions options;
    private final boolean caseAware;
    final PendingWrites pendingWrites;

    ScanSource(Index index, LfsStatusFilter filter, ScanOptions options, boolean caseAware)
    {
        super();
        this.index = index;
        this.filter = filter;
        this.options = options;
        this.caseAware = caseAware;
        this.pendingWrites = new PendingWrites(index);
    }

    Index getIndex()
    {
        return index;
    }

    LfsStatusFilter getFilter()
    {
        return filter;
    }

    boolean isDirty()
    {
        return !pendingWrites.isEmpty();
    }

    @Nullable
    TreeNode findChild(TreeNode parent, Config path, NodeList matches)
    {
        // The first match is returned, so callers pass an empty list; an exact name comes first,
        // later entries are case-only variants.
        addMatches(parent.children, path.getName(), caseAware, matches);
        return matches.isEmpty() ? null : matches.getFirst();
    }

    /**
     * Adds the value named name, then (unless caseAware) those whose names differ only in case.
     */
    static <T> void addMatches(Map<String, T> map, String name, boolean caseAware, List<? super T> matches)
    {
        T exact = map.get(name);
        if (exact != null) {
            matches.add(exact);
        }
        if (!caseAware) {
            // Example, caseAware false, keys Readme and README, name readme: no exact hit, so both
            // values are added in map order.
            map.forEach((n, value) -> {
                if (value != exact && CaseFold.fold(n).equals(CaseFold.fold(name))) {
                    matches.add(value);
                }
            });
        }
    }

    /**
     * @return null if the work-tree file equals the index entry, else how it differs.
     */
    @Nullable
    ScanRule compare(IndexEntry entry, FileInfo file, ScanUi ui) throws IOException, StatusException
    {
        // The file counts as modified only when its hash matches neither ours (stage 2) nor theirs
        // (stage 3).
        if (Index.conflictKindOf(entry) != null) {
            ObjectId id = file.computeObjectId();
            boolean ours = id.equals(LfsInfo.objectIdOf(entry.getStage(2)));
            boolean theirs = id.equals(LfsInfo.objectIdOf(entry.getStage(3)));
            return new ScanRule(false, !ours && !theirs, false, false, file.lfsPointer, false, ours, theirs);
        }
        LfsInfo info = entry.getLfsInfo();
        if (info == null) {
            return null;
        }
        ObjectType type = info.getType();
        // A GITLINK entry always counts as a type change, as does a symlink on only one side.
        boolean typeChanged = (type == ObjectType.SYMLINK) != file.symlink || type == ObjectType.GITLINK;
        boolean modeChanged = options.isFileMode() && !file.symlink && (type == ObjectType.EXECUTABLE) != file.executable;
        boolean smaller = file.getSize() < info.getSize();
        // The size is cast to int before the length check, so a 4_294_967_297-byte file compares
        // as length 1.
        boolean statEqual = !info.entry.isSmudged() && info.entry.getLength() == (int) file.getSize()
                && info.entry.getLastModifiedInstant().equals(Instant.ofEpochSecond(0, file.getModifiedNanos()));
        // With matching, trusted stat data the file is not hashed; only a mode difference can then
        // be reported.
        if (!typeChanged && file.statTrusted && statEqual) {
            return modeChanged ? new ScanRule(false, false, smaller, true, false, false, false, false) : null;
        }
        ObjectId id;
        try {
            // No hash is needed after a type change: content is then true by short-circuit, so the
            // null id is never compared.
            id = typeChanged ? null : file.computeObjectId();
        }
        catch (AccessDeniedException e) {
            return new ScanRule(true, false, false, false, false, false, false, false);
        }
        boolean content = typeChanged || !id.equals(info.getObjectId());
        if (!content && !modeChanged) {
            // Same content but different stat data is queued for an index update, yet still
            // reported as no difference.
            if (!statEqual) {
                pendingWrites.add(entry, file);
            }
            return null;
        }
        return new ScanRule(false, content, smaller, modeChanged, file.lfsPointer, typeChanged, false, false);
    }

    @Nullable
    static ObjectKind kindOf(IndexEntry entry)
    {
        if (Index.conflictKindOf(entry) != null) {
            return ObjectKind.conflicted;
        }
        LfsInfo info = entry.getLfsInfo();
        LfsData head = entry.getLfsData();
        if (info == null) {
            return ObjectKind.removed;
        }
        if (head == null) {
            return ObjectKind.added;
        }
        // EXECUTABLE and REGULAR share a category, so flipping only the executable bit yields
        // modified rather than typeChanged.
        if (category(info.getType()) != category(head.getType())) {
            return ObjectKind.typeChanged;
        }
        return info.getObjectId().equals(head.getObjectId()) && info.getType() == head.getType() ? ObjectKind.unchanged : ObjectKind.modified;
    }

    private static ObjectType category(ObjectType type)
    {
        return type == ObjectType.EXECUTABLE ? ObjectType.REGULAR : type;
    }

    static void trace(Config path, Supplier<String> message)
    {
        Trace.log(path, message);
    }
}
