/*
 * Collects index entries to refresh with the current file size and modification time, and writes
 * them back under the index lock in flush. If the lock cannot be taken, or the index changed on
 * disk since it was read, nothing is written and the entries stay queued for a later flush.
 */
package norterex;

import java.io.IOException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;

/**
 * Fresh stat data of index entries whose content was found equal, written back as git status does.
 */
final class PendingWrites
{
    private final Index index;
    private final Map<DirCacheEntry, FileInfo> writes = new LinkedHashMap<>();

    PendingWrites(Index index)
    {
        super();
        this.index = index;
    }

    void add(IndexEntry entry, FileInfo file)
    {
        // An entry whose getStage(0) is null is not queued; a repeated entry replaces its earlier
        // file data.
        LfsInfo info = entry.getStage(0);
        if (info != null) {
            writes.put(info.entry, file);
        }
    }

    boolean isEmpty()
    {
        return writes.isEmpty();
    }

    void flush() throws IOException
    {
        if (writes.isEmpty()) {
            return;
        }
        DirCache dirCache = index.dirCache;
        if (!dirCache.lock()) {
            return;
        }
        try {
            if (dirCache.isOutdated()) {
                return;
            }
            writes.forEach((entry, file) -> {
                entry.setLength(file.getSize());
                // ofEpochSecond carries excess nanoseconds into seconds, so 1_500_000_000 ns
                // becomes 1 s plus 500 ms.
                entry.setLastModified(Instant.ofEpochSecond(0, file.getModifiedNanos()));
            });
            dirCache.write();
            // If the commit fails, the entries stay queued.
            if (dirCache.commit()) {
                writes.clear();
            }
        }
        finally {
            dirCache.unlock();
        }
    }
}
