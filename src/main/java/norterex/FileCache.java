/*
 * Caches blob ids per path for one scan and enforces the scan's time limit. A cached id is reused
 * only while the file's size and modification time equal those recorded with it, so a changed file
 * gives a cache miss and null. start must run before checkTimeout, which measures elapsed time
 * from that moment.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.Nullable;

/**
 * Blob ids computed in one scan, and the scan's timeout.
 */
final class FileCache
{
    private final long timeoutMillis;
    private long start;
    private final Map<Config, Pair> ids = new HashMap<>();

    FileCache(long timeoutMillis)
    {
        super();
        this.timeoutMillis = timeoutMillis;
    }

    void start()
    {
        start = System.currentTimeMillis();
    }

    void checkTimeout() throws StatusException
    {
        // A timeout of zero or less turns the check off entirely.
        if (timeoutMillis > 0 && System.currentTimeMillis() - start > timeoutMillis) {
            throw new StatusException("Status scan timed out");
        }
    }

    @Nullable
    ObjectId get(FileInfo file)
    {
        // Keyed by path, so a second put for the same path replaces the earlier id and stat pair.
        Pair cached = ids.get(file.path);
        return cached != null && cached.first.equals(stat(file)) ? (ObjectId) cached.second : null;
    }

    void put(FileInfo file, ObjectId id)
    {
        ids.put(file.path, new Pair(stat(file), id));
    }

    private static Pair stat(FileInfo file)
    {
        return new Pair(file.getSize(), file.getModifiedNanos());
    }
}
