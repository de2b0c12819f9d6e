/*
 * Bundles the collaborators and mutable results of a single scan: fresh ScanResult and StatusPaths
 * objects, a fullScan flag and an untracked counter, next to the rules, resolvers and index source
 * passed in.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * State of one scan.
 */
public final class ScanState
{
    final PathRanges wtRanges;
    final StatusListener statusListener;
    final IgnoreRules ignoreRules;
    @Nullable
    final IgnoreRules sparseCheckoutRules;
    final LfsResolver lfsResolver;
    final LfsStateResolver lfsStateResolver;
    final ScanSource scanSource;
    /**
     * fileTree is the same object as scanSource, and pendingWrites is that source's queue, so
     * entries queued by ScanSource.compare are visible here.
     */
    final ScanSource fileTree;
    final PendingWrites pendingWrites;
    final Repository repository;
    final SubmoduleStatuses submoduleStatuses;
    final RepoProperties repositoryProperties;
    private final FileCache objectCache;
    final ScanResult scanned = new ScanResult();
    final StatusPaths statusPaths = new StatusPaths();
    /**
     * statusSource aliases statusPaths; both names reach one object.
     */
    final StatusPaths statusSource = statusPaths;
    boolean fullScan;
    int untrackedCount;

    ScanState(PathRanges wtRanges, StatusListener statusListener, IgnoreRules ignoreRules, @Nullable IgnoreRules sparseCheckoutRules,
              LfsResolver lfsResolver, LfsStateResolver lfsStateResolver, ScanSource scanSource, Repository repository,
              SubmoduleStatuses submoduleStatuses, RepoProperties repositoryProperties, FileCache objectCache)
    {
        super();
        this.wtRanges = wtRanges;
        this.statusListener = statusListener;
        this.ignoreRules = ignoreRules;
        this.sparseCheckoutRules = sparseCheckoutRules;
        this.lfsResolver = lfsResolver;
        this.lfsStateResolver = lfsStateResolver;
        this.scanSource = scanSource;
        this.fileTree = scanSource;
        this.pendingWrites = scanSource.pendingWrites;
        this.repository = repository;
        this.submoduleStatuses = submoduleStatuses;
        this.repositoryProperties = repositoryProperties;
        this.objectCache = objectCache;
    }

    FileCache getObjectCache()
    {
        return objectCache;
    }
}
