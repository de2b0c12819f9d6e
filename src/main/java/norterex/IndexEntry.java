/*
 * Collects, for one path, the index entry at each merge stage and the HEAD-tree data, as filled in
 * by Index.read.
 */
package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * One path of the index: its stages and its HEAD version.
 */
final class IndexEntry extends EntryBase
{
    /**
     * Indexed by stage number 0 to 3; unused stages stay null.
     */
    final LfsInfo[] stages = new LfsInfo[4];
    @Nullable
    LfsData head;

    IndexEntry(Config path)
    {
        super(path);
    }

    /**
     * @return stage 0, else stage 2, 3 or 1.
     */
    @Nullable
    LfsInfo getLfsInfo()
    {
        return stages[0] != null ? stages[0] : stages[2] != null ? stages[2] : stages[3] != null ? stages[3] : stages[1];
    }

    @Nullable
    LfsData getLfsData()
    {
        return head;
    }

    @Nullable
    LfsInfo getStage(int stage)
    {
        return stages[stage];
    }

    EntryKind getKind()
    {
        LfsInfo info = getLfsInfo();
        // With no index stage the entry can only come from HEAD, so its type is taken there; a
        // gitlink type means submodule.
        ObjectType type = info != null ? info.getType() : Asserts.notNull(head).getType();
        return type == ObjectType.GITLINK ? EntryKind.submodule : EntryKind.file;
    }

    @Override
    public String toString()
    {
        // Stages print as a four-item list, e.g. [-, +, +, +] for a path conflicted in all three
        // stages.
        return getPath() + " stages=" + Arrays.stream(stages).map(s -> s != null ? "+" : "-").toList() + " inHead=" + (head != null);
    }
}
