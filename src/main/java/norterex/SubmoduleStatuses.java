/*
 * Builds a map from each submodule entry's index path to its status by opening the submodule's
 * repository and comparing its HEAD with the id derived from the index entry. Only compute fills
 * the map; getPaths and get then read it. Because the map is a LinkedHashMap, entries stay in
 * index order.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.submodule.SubmoduleWalk;

import org.jetbrains.annotations.Nullable;

/**
 * The states of the submodules of an index.
 */
final class SubmoduleStatuses
{
    private final Map<Config, SubmoduleEntry> entries = new LinkedHashMap<>();

    static SubmoduleStatuses compute(Index index, boolean checkContent) throws IOException
    {
        SubmoduleStatuses statuses = new SubmoduleStatuses();
        File root = index.getRepository().getRoot().toFile();
        for (IndexEntry entry : index.getEntries()) {
            if (entry.getKind() != EntryKind.submodule) {
                continue;
            }
            ObjectId indexId = ObjectIds.combine(LfsData.objectIdOf(entry.getLfsData()), LfsInfo.objectIdOf(entry.getLfsInfo()));
            ObjectId head = null;
            // When the submodule repository cannot be opened, sub is null, so the entry stays
            // unchanged with a null head.
            StatusKind status = StatusKind.unchanged;
            try (org.eclipse.jgit.lib.Repository sub = SubmoduleWalk.getSubmoduleRepository(root, entry.getPath().toPathString())) {
                if (sub != null) {
                    head = sub.resolve(Constants.HEAD);
                    if (!Objects.equals(head, indexId)) {
                        status = StatusKind.modified;
                    } else if (checkContent && !Git.wrap(sub).status().call().isClean()) {
                        status = StatusKind.contentModified;
                    }
                }
            }
            catch (GitAPIException e) {
                // GitAPIException is wrapped so that compute throws only IOException.
                throw new IOException(e);
            }
            statuses.entries.put(entry.getPath(), new SubmoduleEntry(ScanSource.kindOf(entry), status, head));
        }
        return statuses;
    }

    Collection<Config> getPaths()
    {
        return entries.keySet();
    }

    @Nullable
    SubmoduleEntry get(Config path)
    {
        return entries.get(path);
    }
}
