package norterex;

import java.util.EnumSet;

/**
 * Checkout state of a submodule (gitlink) entry.
 */
final class LockInfo
{
    private final EnumSet<LockFlag> flags;

    LockInfo(EnumSet<LockFlag> flags)
    {
        super();
        this.flags = flags;
    }

    boolean hasFlag(LockFlag flag)
    {
        return flags.contains(flag);
    }
}
