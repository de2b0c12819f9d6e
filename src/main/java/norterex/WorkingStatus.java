package norterex;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

/**
 * Working-tree state of a file: work tree against index.
 */
@Value
public class WorkingStatus
{
    WorkingState state;
    boolean smaller;
    boolean modeChanged;
    boolean lfsPointer;
    boolean typeChanged;
    @Nullable ConflictResolution conflictResolution;
}
