package norterex;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

/**
 * Git-LFS state and lock of a file.
 */
@Value
public class LfsStatus
{
    @Nullable StateKind state;
    @Nullable LockDetails lock;

    public static final LfsStatus NONE = new LfsStatus(null, null);
}
