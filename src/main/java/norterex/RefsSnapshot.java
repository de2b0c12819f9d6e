/*
 * Maps ref names to commit ids captured at one moment; lookups use a ref's string form and give
 * null for a ref that is not in the map.
 */
package norterex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commits the refs of a repository pointed to at one time.
 */
public final class RefsSnapshot
{
    private final Map<String, CommitId> targets;

    RefsSnapshot(@NotNull Map<String, CommitId> targets)
    {
        super();
        this.targets = targets;
    }

    @Nullable
    public CommitId resolve(@NotNull Config refName)
    {
        return targets.get(refName.toString());
    }

    @NotNull
    public Collection<CommitId> getTargets()
    {
        // Builds a new set on each call, so a commit that several refs point to appears once, and
        // callers can change the result without touching the snapshot.
        return new HashSet<>(targets.values());
    }
}
