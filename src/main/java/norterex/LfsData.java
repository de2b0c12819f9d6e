/*
 * Immutable HEAD blob id and type of an index entry; objectIdOf gives the id, or null when there
 * is no HEAD data.
 */
package norterex;

import lombok.Value;

import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.Nullable;

/**
 * HEAD-side data of an index entry.
 */
@Value
class LfsData
{
    ObjectId objectId;
    ObjectType type;

    @Nullable
    static ObjectId objectIdOf(@Nullable LfsData data)
    {
        return data != null ? data.objectId : null;
    }
}
