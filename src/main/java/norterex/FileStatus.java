/*
 * Immutable Lombok value holding one file's index, working-tree and LFS state with its size and
 * time; indexStatus may be null.
 */
package norterex;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

/**
 * The status of one file.
 */
@Value
public class FileStatus
{
    Config indexPath;
    Config path;
    boolean exists;
    DuplicateKind duplicateKind;
    @Nullable IndexStatus indexStatus;
    WorkingStatus workingStatus;
    LfsStatus lfsStatus;
    long size;
    long modifiedMillis;
}
