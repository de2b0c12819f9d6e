/*
 * Tracks, by object identity, which index nodes were entered as directories and which were handled
 * as entries; fileTree chooses the set.
 */
package norterex;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Index directories entered by the walk (fileTree) and index entries handled.
 */
final class VisitedEntries
{
    /**
     * These are identity sets, so distinct but equal nodes count separately.
     */
    private final Set<EntryBase> directories = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<EntryBase> entries = Collections.newSetFromMap(new IdentityHashMap<>());

    boolean isVisited(EntryBase entry, boolean fileTree)
    {
        return (fileTree ? directories : entries).contains(entry);
    }

    void markVisited(EntryBase entry, boolean fileTree)
    {
        (fileTree ? directories : entries).add(entry);
    }
}
