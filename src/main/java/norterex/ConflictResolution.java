/*
 * Maps a ScanRule's two flags to a resolution, checking equalsOurs before equalsTheirs and giving
 * null when neither is set.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public enum ConflictResolution
{
    equalsOurs, equalsTheirs;

    @Nullable
    static ConflictResolution of(ScanRule rule)
    {
        return rule.equalsOurs ? equalsOurs : rule.equalsTheirs ? equalsTheirs : null;
    }
}
