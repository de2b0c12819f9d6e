/*
 * Finds LFS files whose work-tree stat data differs from the index but whose content still cleans
 * to the pointer blob the index records. For each stage-0 regular or executable entry with
 * filter=lfs, it skips files whose size and time match unless forced, builds the LFS pointer,
 * hashes it as a blob and compares that with the index id. Matching paths are returned and, unless
 * checkOnly, handed to the host callback to refresh the index.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds Git-LFS files whose content matches the pointer in the index and hands them to the host to refresh.
 */
final class LfsStateUpdater
{
    private final Repository repository;
    private final LfsCallback callback;

    LfsStateUpdater(Repository repository, LfsCallback callback)
    {
        super();
        this.repository = repository;
        this.callback = callback;
    }

    List<Config> update(boolean checkOnly, boolean forceFull) throws StatusException
    {
        Index index = repository.readIndex();
        ConfigFile settings = repository.getSettings();
        RepoProperties properties = repository.getProperties();
        List<Config> paths = new ArrayList<>();
        try {
            // Case awareness is the opposite of core.ignorecase; extended lock status is off
            // because only the filter attribute matters here.
            LfsResolver resolver = LfsResolver.create(repository.getRoot(), !settings.getBoolean("core", null, "ignorecase", false), false,
                                                      settings, properties);
            LfsStatusFilter filter = new LfsStatusFilter();
            for (IndexEntry entry : index.getEntries()) {
                LfsInfo info = entry.getStage(0);
                // Paths without stage 0, entries of other types and paths not filtered by LFS are
                // skipped.
                if (info == null || info.getType() != ObjectType.REGULAR && info.getType() != ObjectType.EXECUTABLE
                        || resolver.getState(entry.getPath()) == null) {
                    continue;
                }
                Path file = repository.getFile(entry.getPath());
                // Symlinks and missing files are skipped; forceFull rehashes files even when size
                // and time equal the index's.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || !forceFull && Files.size(file) == info.getSize()
                        && Files.getLastModifiedTime(file).toInstant().equals(info.entry.getLastModifiedInstant())) {
                    continue;
                }
                byte[] pointer = LfsStatusFilter.lfsPointer(file);
                // The pointer text is what gets hashed, because the index records the pointer blob
                // rather than the real content.
                if (filter.computeObjectId(new ByteArrayInputStream(pointer), pointer.length, ScanUi.DEFAULT, entry.getPath()).equals(info.getObjectId())) {
                    paths.add(entry.getPath());
                }
            }
        }
        catch (IOException | ConfigValueException e) {
            throw new StatusException(e);
        }
        // The host is called only when some path needs refreshing, and never in check-only mode.
        if (!checkOnly && !paths.isEmpty()) {
            callback.updateIndex(paths);
        }
        return paths;
    }
}
