package norterex;

import lombok.Value;

import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.Nullable;

/**
 * Index (staged) state of a file: index against HEAD.
 */
@Value
public class IndexStatus
{
    ObjectKind kind;
    @Nullable ObjectId indexId;
    @Nullable ObjectId headId;
    ObjectType type;
    @Nullable ConflictKind conflictKind;
    boolean assumeValid;
    boolean skipWorktree;
    long size;
    long modified;
}
