/*
 * Gathers everything a StatusScanner needs from one repository in create, reading git config
 * there, and build combines it with a scan's initialized ranges and index provider. Config values,
 * the LFS store, the optional lock store, submodule statuses and the excludes file are fixed at
 * create time, so each scanner built from one builder shares them.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import lombok.AllArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the settings of a repository and builds a scanner on them.
 */
@AllArgsConstructor
final class ScannerBuilder
{
    final Repository repository;
    private final Path gitDirectory;
    private final ConfigFile settings;
    private final RepoProperties properties;
    private final ScanSource scanSource;
    private final StatusSettings statusSettings;
    private final ScanOptions options;
    private final SubmoduleStatuses submodules;
    private final LfsStore lfsStore;
    @Nullable
    private final LockStore lockStore;
    @Nullable
    private final Path excludesFile;
    private final boolean allowUntracked;
    private final boolean includeIgnored;
    private final boolean useIndexCache;
    private final boolean checkSubmodules;
    /**
     * Read from the pref status.scanTimeout with default "0"; a non-numeric value makes create
     * throw NumberFormatException.
     */
    private final long scanTimeout;

    static ScannerBuilder create(Index index, IndexProvider provider, boolean useIndexCache, boolean checkLfs, boolean lockStatus,
                                 boolean checkSubmodules, boolean includeIgnored, boolean autoCrLfInput) throws IOException, StatusException
    {
        Repository repository = index.getRepository();
        Path root = repository.getRoot();
        Path gitDirectory = repository.getGitDirectory();
        ConfigFile settings = repository.getSettings();
        RepoProperties properties = repository.getProperties();
        boolean caseAware;
        ScanOptions options;
        try {
            // core.ignorecase defaults to false, so paths are case-aware unless it is set; an
            // invalid boolean value is rethrown as a StatusException.
            caseAware = !settings.getBoolean("core", null, "ignorecase", false);
            // core.filemode defaults to whether the file system supports the executable bit.
            options = new ScanOptions(autoCrLfInput, settings.getBoolean("core", null, "filemode", properties.getOptions().supportsExecute()));
        }
        catch (ConfigValueException e) {
            throw new StatusException(e);
        }
        // An unset status.showUntrackedFiles or "all" allows untracked files; any other value,
        // such as "no", turns them off.
        String showUntracked = settings.getString("status", null, "showUntrackedFiles");
        // checkLfs and lockStatus each fill two StatusSettings slots; the lock store is loaded
        // only when lock status is wanted.
        return new ScannerBuilder(repository, gitDirectory, settings, properties,
                                  new ScanSource(index, new LfsStatusFilter(), options, caseAware),
                                  new StatusSettings(caseAware, checkLfs, checkLfs, lockStatus, lockStatus), options,
                                  SubmoduleStatuses.compute(index, checkSubmodules),
                                  LfsStore.open(root, gitDirectory, properties),
                                  lockStatus ? LockStore.load(root) : null,
                                  StatusScanner.findExcludesFile(root, settings, properties),
                                  showUntracked == null || showUntracked.equals("all"),
                                  includeIgnored, useIndexCache, checkSubmodules,
                                  Long.parseLong(Prefs.getString("status.scanTimeout", "0")));
    }

    /**
     * Only the ranges and the provider vary per scan; everything else comes from the fields set in
     * create.
     */
    StatusScanner build(PathRanges initializedRanges, IndexProvider provider) throws IOException
    {
        return new StatusScanner(repository, repository.getRoot(), scanSource, statusSettings, allowUntracked, includeIgnored,
                                 useIndexCache, excludesFile, properties, options, scanTimeout, checkSubmodules,
                                 lfsStore, settings, gitDirectory, lockStore, provider, initializedRanges, submodules);
    }
}
