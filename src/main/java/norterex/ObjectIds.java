package norterex;

import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.Nullable;

final class ObjectIds
{
    private ObjectIds()
    {
    }

    /**
     * @return the HEAD-side id when known, else the index id.
     */
    @Nullable
    static ObjectId combine(@Nullable ObjectId indexId, @Nullable ObjectId other)
    {
        return other != null ? other : indexId;
    }
}
