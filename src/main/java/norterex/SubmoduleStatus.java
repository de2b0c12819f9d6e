package norterex;

import lombok.Value;

import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.Nullable;

/**
 * The status of a submodule or nested repository.
 */
@Value
public class SubmoduleStatus
{
    Config indexPath;
    Config path;
    @Nullable IndexStatus indexStatus;
    StatusKind status;
    @Nullable ObjectId details;
}
