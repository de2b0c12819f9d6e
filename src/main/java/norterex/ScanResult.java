/*
 * Collects one scan's directories (with their PathState) and single files; contains accepts a path
 * found in either.
 */
package norterex;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The scanned directories and files of one scan.
 */
public final class ScanResult
{
    private final ScanContext context = new ScanContext(Map.of());
    private final Set<Config> files = new HashSet<>();

    public ScanContext getContext()
    {
        return context;
    }

    public Set<Config> getFiles()
    {
        return files;
    }

    void put(Config directory, PathState state)
    {
        context.put(directory, state);
    }

    void add(Config file)
    {
        files.add(file);
    }

    public boolean contains(Config path)
    {
        // A path not listed as a file still counts when PathRanges.stateOf finds a state for it
        // among the recorded directory ranges.
        return files.contains(path) || PathRanges.stateOf(context.getRanges(), path) != null;
    }
}
