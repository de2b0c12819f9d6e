/*
 * Keeps an ordered map from directory to PathState and exposes it live through getRanges,
 * getDirectories and get.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Directories (path ranges) with their scan depth.
 */
public final class ScanContext
{
    private final Map<Config, PathState> directories;

    public ScanContext(Map<Config, PathState> directories)
    {
        super();
        // Copied into a LinkedHashMap so put works even when the caller passed an immutable map
        // such as Map.of(), and insertion order is kept.
        this.directories = new LinkedHashMap<>(directories);
    }

    void put(Config directory, PathState state)
    {
        directories.put(directory, state);
    }

    public Map<Config, PathState> getRanges()
    {
        return directories;
    }

    public Set<Config> getDirectories()
    {
        return directories.keySet();
    }

    @Nullable
    public PathState get(Config directory)
    {
        return directories.get(directory);
    }
}
