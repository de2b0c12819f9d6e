/*
 * Holds the scan ranges below one repository root, each a path with a PathState, and answers how
 * far a given path is covered. The other methods build on stateOf, which takes an exact entry
 * first and otherwise the nearest ancestor that has an entry.
 */
package norterex;

import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Range roots of a scan with their states, below one repository root.
 */
public final class PathRanges
{
    private final Map<Config, PathState> ranges;
    private final Path root;

    public PathRanges(Map<Config, PathState> ranges, Path root)
    {
        super();
        this.ranges = ranges;
        this.root = root;
    }

    /**
     * @return the state that covers path: its own, its parent's (unless EMPTY) or a farther RECURSIVE ancestor's.
     */
    @Nullable
    static PathState stateOf(Map<Config, PathState> map, Config path)
    {
        PathState state = map.get(path);
        if (state != null) {
            return state;
        }
        boolean parent = true;
        for (Config ancestor = path.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            state = map.get(ancestor);
            if (state != null) {
                // The nearest entry decides: with {a: FLAT}, a/b gets FLAT but a/b/c gets null;
                // with {a: RECURSIVE, a/b: EMPTY}, a/b/c gets null.
                return state == PathState.RECURSIVE || parent && state == PathState.FLAT ? state : null;
            }
            parent = false;
        }
        return null;
    }

    boolean includes(Config path, boolean file)
    {
        PathState state = stateOf(ranges, path);
        // A covered file is always included, but a directory only under RECURSIVE coverage or when
        // it is a range itself: with {a: FLAT}, the file a/x is included and the directory a/d is
        // not.
        return state != null && (file || state == PathState.RECURSIVE || ranges.containsKey(path));
    }

    @Nullable
    PathState getState(Config directory, boolean exactOnly)
    {
        PathState state = ranges.get(directory);
        if (state != null || exactOnly) {
            return state;
        }
        state = stateOf(ranges, directory);
        // A directory reached through a FLAT parent counts as the entry alone, so with {a: FLAT}
        // the directory a/d yields EMPTY.
        return state == null || state == PathState.RECURSIVE ? state : PathState.EMPTY;
    }

    boolean overlaps(Config directory)
    {
        return ranges.keySet().stream().anyMatch(r -> r.startsWith(directory)) || stateOf(ranges, directory) == PathState.RECURSIVE;
    }

    boolean containsAll(PathRanges other)
    {
        return root.equals(other.root) && other.ranges.entrySet().stream().allMatch(e -> {
            PathState state = getState(e.getKey(), false);
            // {a: RECURSIVE} contains {a/b: FLAT}, but {a: FLAT} does not contain {a: RECURSIVE}.
            return state != null && (state == PathState.RECURSIVE || e.getValue() != PathState.RECURSIVE);
        });
    }

    @Override
    public String toString()
    {
        return root + " " + ranges;
    }
}
