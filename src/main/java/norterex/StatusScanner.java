/*
 * Builds status scanners for a Git working tree and turns one scan into a stream of file,
 * directory and submodule statuses sent to a StatusSink. The static factories read the index
 * through an IndexProvider and pass the options to ScannerBuilder, which returns the instance.
 * scan prepares a ScanState holding ignore rules, sparse-checkout rules and an LFS state resolver.
 * sendStatus then walks the symlink-resolved repository root with a TreeWalker and EntryVisitor
 * and processes the entries the walk deferred. During this, processEntry, visitEntry, sendEntry
 * and sendSubmoduleStatus record each reported path in the ScanState's scanned and statusPaths
 * maps, and sendFileStatus works out the working and index state of each file; scan must run first
 * because sendStatus consumes the ScanState it returns.
 */
package norterex;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scans a working tree and evaluates the working tree status.
 */
public class StatusScanner {

    /**
     * Directory name "lfs", resolved against a repository's Git directory by isLfsDirectory.
     */
    public static final Config lfsDirectory = Config.ofName("lfs");

    /**
     * Receives every log, debug and trace message this class writes, including the single-letter
     * F, D and S status trace lines.
     */
    static final Logger statusLog;
    static final Logger traversalLog;
    /**
     * Optional path suffix read from preferences; null turns tracing off. When it is set,
     * traceSubmoduleStatus logs at info each submodule status whose path or index path ends with
     * it, ignoring case.
     */
    private static final String tracePath;
    /**
     * Supplies the default useIndexCache value that createScanner passes to the builder.
     */
    static final com.syntevo.q.core.prop.BooleanProperty useIndexCacheProperty;
    /**
     * createScanner reads this once and uses the value both to enable LFS checks and to enable
     * submodule checks.
     */
    public static final com.syntevo.q.core.prop.BooleanProperty preUpdateIndexProvider;
    /**
     * Read once when the class loads. When true, loadIndex refreshes Git-LFS states before it
     * reads the index, so a preference change takes effect only on the next start.
     */
    private static final boolean preUpdateIndexForLfs;
    /**
     * When true, sendEntry records every path it sends, and sendStatus checks that each recorded
     * path was also registered as scanned. It is not final so that enableAssertions can switch it
     * on at runtime.
     */
    static boolean assertionsEnabled;
    /**
     * When set, logMessage writes at info level and isLogEnabled returns true whatever levels the
     * loggers have.
     */
    private static boolean forceTracing;

    static {
        statusLog = Logs.get("norterex.status.scanner");
        traversalLog = Logs.get("norterex.status.scanner.traversal");
        tracePath = Prefs.getString("status.tracePath", null);
        useIndexCacheProperty = new DefaultProvider();
        preUpdateIndexProvider = new PreUpdateProvider();
        preUpdateIndexForLfs = Prefs.getBoolean("status.preUpdateIndexForLfsRepositories", false);
        // The preference default falls back to the debug flag, so debug builds run the
        // sent-versus-scanned check unless the preference turns it off.
        assertionsEnabled = Prefs.getBoolean("core.status.assertions", Flags.isDebug());
    }

    /**
     * The flag is static, so this affects every scanner in the process, and this class offers no
     * way to turn it off again.
     */
    public static void enableAssertions() {
        assertionsEnabled = true;
    }

    /**
     * Static and one-way, like enableAssertions; from then on every scanner's progress messages go
     * to the status log at info level.
     */
    public static void enableTracing() {
        forceTracing = true;
    }

    /**
     * Convenience factory that takes the index-cache, LFS and lock settings from global properties
     * and always leaves ignored files and autocrlf input handling off.
     */
    public static StatusScanner createScanner(@NotNull ScanContext scanContext, @NotNull IndexProvider indexProvider) {
        // Read once so that the LFS check and the submodule check always get the same value.
        boolean lfsEnabled = preUpdateIndexProvider.get();

        return createScannerWithOptions(scanContext, indexProvider,
                useIndexCacheProperty.get(), lfsEnabled,
                LockStore.isEnabled(),
                lfsEnabled,
                false, false);
    }

    /**
     * SneakyThrows lets the checked exception built in the catch block below leave the method
     * without a throws clause.
     */
    @SneakyThrows
    public static StatusScanner createScannerWithOptions(@NotNull ScanContext scanContext,
                                                         @NotNull IndexProvider indexProvider,
                                                         boolean useIndexCache,
                                                         boolean checkLfs,
                                                         boolean lockStatus,
                                                         boolean checkSubmodules,
                                                         boolean includeIgnored,
                                                         boolean autoCrLfInput) {
        try {
            Index index = indexProvider.getIndex();
            // A repository without an index is reported as a StatusException before any builder
            // work starts.
            if (index == null) {
                throw new StatusException("Repository has no Index.");
            }
            ScannerBuilder builder = ScannerBuilder.create(
                    index, indexProvider, useIndexCache, checkLfs, lockStatus, checkSubmodules, includeIgnored,
                    autoCrLfInput);
            // The builder gets the scan context's ranges anchored at the repository root it found,
            // together with the same provider it was created with.
            return builder.build(new PathRanges(
                    scanContext.getRanges(), builder.repository.getRoot()), indexProvider);
        } catch (IOException e) {
            // I/O failures while reading the index or setting up the builder reach callers only as
            // StatusException.
            throw new StatusException(e);
        }
    }

    @Nullable
    public static Path findExcludesFile(@NotNull Path repositoryDirectory, @NotNull ConfigFile repositorySettings, @NotNull RepoProperties repositoryProperties) {
        // Looks up the excludes file under the configuration key "excludesfile" with the fallback
        // name "ignore"; the result is null when no such file is found.
        return IgnoreFiles.findFile("excludesfile", "ignore", repositoryDirectory, repositorySettings, repositoryProperties);
    }

    /**
     * Reads the repository index. When the startup preference asks for it, LFS states are
     * refreshed first without forcing a full update.
     */
    @Nullable
    public static Index loadIndex(@NotNull Collection wtPaths, @NotNull Repository repositoryFiles, @NotNull LfsCallback lfsCallback) throws StatusException {
        if (preUpdateIndexForLfs) {
            // The boolean result is not used here; when the lfs/objects directory is missing or
            // empty the update is skipped and the index is read as it stands.
            updateLfsStates(repositoryFiles, lfsCallback, false);
        }

        return repositoryFiles.readIndex();
    }

    /**
     * Re-evaluates the current files in the working tree to update Git-LFS states.
     *
     * @param workTree    Working tree state
     * @param lfsCallback LFS callback to update the index
     * @throws StatusException Problems regarding reading and writing
     */
    public static void refreshLfsState(@NotNull Repository workTree, @NotNull LfsCallback lfsCallback) throws StatusException {
        LfsStateUpdater lfsStateUpdater = new LfsStateUpdater(workTree, lfsCallback);
        // The second argument asks for a full update, while loadIndex passes false and so only
        // refreshes what the updater thinks needs it.
        lfsStateUpdater.update(false, true);
    }

    /**
     * Returns whether an IO error that occurred on the given path can be ignored
     * without aborting the scan.
     *
     * @param path Path that had an IO error
     * @param e    Error that occurred
     * @return True, if the error can be ignored
     */
    public static boolean isIgnorableError(Path path, IOException e) {
        // Delegates to the tree walker, so the scanner and the walker use the same rule for which
        // I/O errors may be skipped.
        return TreeWalker.isIgnorableError(path, e);
    }

    /**
     * Returns true if the given repository contains a subdirectory "lfs"
     * directly below its directory.
     *
     * @param lfsStore Repository to examine
     * @return True if "lfs" is a directory
     */
    public static boolean isLfsDirectory(@NotNull LfsStore lfsStore) {
        // The "lfs" name is resolved against the Git directory, not the working tree root, so a
        // working-tree folder called lfs does not count.
        return Files.isDirectory(Config.resolvePath(lfsStore.getGitDirectory(), lfsDirectory));
    }

    /**
     * Reads the given LFS pointer stream and returns whether it looks like a valid
     * LFS pointer file.
     *
     * @param objectId                  Object ID to read from the given LFS store
     * @param lfsObjectReaderDispatcher Store to read from
     * @return Whether the file is a valid LFS pointer file
     */
    public static boolean isValidLfsPointerFile(@NotNull ObjectId objectId, @NotNull LfsStore lfsObjectReaderDispatcher) {
        // Any StatusException, whether raised by the store or made from an I/O error inside the
        // reader callback, is logged as a warning and the answer is false. The callback's Boolean
        // result must not be null.
        try {
            return Asserts.notNull(lfsObjectReaderDispatcher.read(objectId, stream -> {
                // The pointer text is decoded as UTF-8, and try-with-resources closes the reader
                // together with the stream the store supplied.
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line = reader.readLine();
                    // The first line must start with "version "; an empty stream gives a null
                    // first line and is rejected the same way.
                    if (line == null || !line.startsWith("version ")) {
                        return false;
                    }

                    // The remaining lines can come in any order; each flag records only whether
                    // its kind of line appeared at least once.
                    boolean hashMatched = false;
                    boolean sizeMatched = false;
                    line = reader.readLine();
                    while (line != null) {
                        // Each oid line must carry exactly 64 lowercase hex digits. For example,
                        // 63 digits, or any uppercase letter, rejects the file at once, even if an
                        // earlier oid line was valid.
                        if (line.startsWith("oid sha256:")) {
                            String hash = line.substring("oid sha256:".length());
                            if (hash.length() != 64 || !TextUtil.containsOnly(hash, "0123456789abcdef")) {
                                return false;
                            }
                            hashMatched = true;
                        }

                        // Only the "size" prefix is checked; the value that follows is not parsed,
                        // so "size abc" also counts.
                        if (line.startsWith("size")) {
                            sizeMatched = true;
                        }

                        line = reader.readLine();
                    }

                    // Both kinds of line are required. For example, a file holding only a version
                    // line and a valid oid line returns false because no size line was seen.
                    return hashMatched && sizeMatched;
                }
                catch (IOException e) {
                    // Wrapped so the catch block around the store call turns the failure into a
                    // false result.
                    throw new StatusException(e);
                }
            }));
        } catch (StatusException e) {
            statusLog.warn(e.getMessage());
            return false;
        }
    }

    /**
     * Provides the index, the LFS filter, the dirty flag and the per-file comparison. scan returns
     * null when it is absent.
     */
    final ScanSource scanSource;
    /**
     * Boxed and possibly null; it is passed to the path stack and tree walker, which decide how
     * null is treated.
     */
    final Boolean useIndexCache;
    private final StatusListener statusListener;
    /**
     * Submodule entries by path, used to build submodule statuses and by getLfsDirtyFiles.
     */
    final SubmoduleStatuses submoduleStatuses;
    /**
     * Snapshot taken from the scan source at construction; getIndex returns this object.
     */
    private final Index index;
    /**
     * Upper bound for any scan: scan asserts that the requested ranges lie within these.
     */
    private final PathRanges initializedRanges;
    private final StatusSettings statusSettings;
    private final boolean includeIgnored;
    /**
     * When false, visitEntry reports an untracked directory but stops the walk from descending
     * into it.
     */
    private final boolean allowUntracked;
    private final Repository repository;
    private final Path repositoryPath;
    /**
     * Paths handed to the sink, collected only while assertions are enabled and checked at the end
     * of sendStatus.
     */
    private final Set<Config> sentPaths;
    private final boolean checkSubmodules;
    private final Path gitDirectory;
    private final Path excludesFile;
    private final RepoProperties repositoryProperties;
    private final ScanOptions scanOptions;
    /**
     * Timeout given to the FileCache that each scan creates.
     */
    private final long scanTimeout;
    final LfsStore lfsStore;
    @Nullable
    private final LockStore lockStore;
    private final ConfigFile repositorySettings;

    StatusScanner(Repository repository,
                  Path repositoryPath,
                  ScanSource scanSource,
                  StatusSettings statusSettings,
                  boolean allowUntracked,
                  boolean includeIgnored,
                  @Nullable Boolean useIndexCache,
                  @Nullable Path excludesFile,
                  RepoProperties repositoryProperties,
                  ScanOptions scanOptions,
                  long scanTimeout,
                  boolean checkSubmodules,
                  LfsStore lfsStore,
                  ConfigFile repositorySettings,
                  Path gitDirectory,
                  @Nullable LockStore lockStore,
                  StatusListener statusListener,
                  PathRanges initializedRanges,
                  SubmoduleStatuses submoduleStatuses) {
        this.sentPaths = new HashSet<>();

        this.repository = repository;
        this.repositoryPath = repositoryPath;
        this.scanSource = scanSource;
        // Reads the index from the scan source once, so later calls to getIndex do not ask the
        // scan source again.
        this.index = scanSource.getIndex();
        this.statusSettings = statusSettings;
        this.allowUntracked = allowUntracked;
        this.includeIgnored = includeIgnored;
        this.useIndexCache = useIndexCache;
        this.excludesFile = excludesFile;
        this.repositoryProperties = repositoryProperties;
        this.scanOptions = scanOptions;
        this.scanTimeout = scanTimeout;
        this.checkSubmodules = checkSubmodules;

        this.lfsStore = lfsStore;
        this.repositorySettings = repositorySettings;
        this.gitDirectory = gitDirectory;
        this.lockStore = lockStore;
        this.statusListener = statusListener;
        this.initializedRanges = initializedRanges;
        this.submoduleStatuses = submoduleStatuses;
    }

    @NotNull
    public Index getIndex() {
        return this.index;
    }

    @NotNull
    public PathRanges getInitializedRanges() {
        return this.initializedRanges;
    }

    @NotNull
    public StatusSettings getSettings() {
        return this.statusSettings;
    }

    /**
     * Scans the working tree status and sends it to the given status sink.
     *
     * @param wtRanges ranges
     * @param statusUi Status sink
     * @return Scanned paths
     */
    @Nullable
    public ScanResult scanAndSend(@NotNull PathRanges wtRanges, @NotNull StatusSink statusUi) {
        // Runs both phases in order. It returns null only when scan does, which happens when there
        // is no scan source.
        ScanState scanState = this.scan(wtRanges);
        if (scanState == null) {
            return null;
        } else {
            this.sendStatus(scanState, statusUi);
            // The result is the scanned set that the sending phase filled through its callbacks.
            return scanState.scanned;
        }
    }

    /**
     * Prepares the per-scan state without walking the tree; the walk happens in sendStatus, which
     * must receive the returned ScanState.
     */
    @Nullable
    @SneakyThrows
    public ScanState scan(@NotNull PathRanges wtRanges) {
        // Precondition: a scan may only cover ranges this scanner was built for; anything wider
        // fails the assertion.
        Asserts.verify(this.initializedRanges.containsAll(wtRanges), "initializedRanges.containsAll(wtRanges)");
        if (this.scanSource == null) {
            return null;
        } else {
            // The started cache is handed to the returned ScanState and is not stopped here.
            FileCache fileCache = new FileCache(this.scanTimeout);
            fileCache.start();
            boolean evaluateLfsState = this.statusSettings.isEvaluateLfsState();
            boolean evaluateLfsStatus = this.statusSettings.isEvaluateLfsStatus();
            boolean evaluateOwnLocksFirst = this.statusSettings.isEvaluateOwnLocksFirst();
            // Extended lock status needs own-locks-first evaluation. For example, extended lock
            // status on with own-locks-first off yields false.
            boolean extendedLockStatus = evaluateOwnLocksFirst && this.statusSettings.isExtendedLockStatus();
            if (isLogEnabled(false)) {
                logMessage("Starting scanning for " + wtRanges + " (evaluateLfsState=" + evaluateLfsState + ")");
            }

            // Trace state is reset at the start of each scan so traces from an earlier run do not
            // mix with this one.
            Trace.reset();

            try {
                Path lfsDirectory = LfsStore.findDirectory(this.repositoryPath, this.repositoryProperties);
                boolean actualCaseAware = this.statusSettings.isCaseAware();
                // Symlinks are resolved so that ignore rules and the LFS resolver are rooted at
                // the real directory. A root that does not end in a directory raises
                // StatusException.
                Path resolvedRepositoryPath = resolveSymlinks(this.repository.getRoot());
                IgnoreRules ignoreRules = IgnoreRules.create(resolvedRepositoryPath, lfsDirectory, this.excludesFile, actualCaseAware);
                // Sparse-checkout include rules; includeIgnored is passed on so the rules can take
                // ignored files into account.
                IgnoreRules includeRules = IgnoreRules.forSparseCheckout(resolvedRepositoryPath, lfsDirectory, this.includeIgnored, actualCaseAware);
                final LfsResolver lfsResolver = LfsResolver.create(resolvedRepositoryPath,
                        actualCaseAware,
                        extendedLockStatus, this.repositorySettings, this.repositoryProperties);
                // Works out one file's LFS state. It returns NONE when LFS evaluation is inactive,
                // and the resolver's kind without a lock when the index has no pointer object.
                // With a pointer object and a known kind it checks the pointer and the working
                // file and looks up a lock when a lock store exists.
                LfsStateResolver lfsStates = (repo, wtPath, indexPath, indexPointerOid) -> {
                    if (!evaluateOwnLocksFirst && !lfsResolver.isActive()) {
                        return LfsStatus.NONE;
                    } else {
                        StateKind kind = lfsResolver.getState(indexPath);
                        if (indexPointerOid == null) {
                            return new LfsStatus(kind, null);
                        } else if (kind == null) {
                            return LfsStatus.NONE;
                        } else {
                            LockDetails lockDetails = this.lockStore != null ? this.lockStore.getLock(indexPath) : null;
                            StateKind expected;
                            // An index object that does not parse as a pointer file yields the
                            // expected state, whatever kind the resolver reported.
                            if (!isValidLfsPointerFile(indexPointerOid, this.lfsStore)) {
                                expected = StateKind.expected;
                            } else if (Objects.equals(indexPointerOid, readLfsPointer(repo, wtPath, this.scanSource.getFilter())) && evaluateLfsStatus) {
                                expected = StateKind.unexpanded;
                            } else {
                                expected = kind;
                            }

                            return new LfsStatus(expected, lockDetails);
                        }
                    }
                };
                // All rules, resolvers and the started file cache go into the ScanState, which
                // from here on owns them.
                return new ScanState(wtRanges,
                        this.statusListener,
                        ignoreRules,
                        includeRules,
                        lfsResolver,
                        lfsStates,
                        this.scanSource,
                        this.repository,
                        this.submoduleStatuses,
                        this.repositoryProperties,
                        fileCache);
            } catch (IOException e) {
                // Setup I/O errors, for example while reading ignore files, are reported as
                // StatusException.
                throw new StatusException(e);
            }
        }
    }

    /**
     * Runs the walk for a prepared ScanState, then processes the entries it deferred. On a full
     * scan it ends with RestartScanException instead of returning normally.
     */
    @SneakyThrows
    public void sendStatus(@NotNull ScanState scope, @NotNull StatusSink statusUi) {
        PathRanges wtRanges = scope.wtRanges;
        // The object writer is closed by try-with-resources on every way out, including the
        // restart exception thrown at the end of the method.
        try(ObjectWriter objectWriter = new ObjectWriter(this.gitDirectory, this.repositorySettings, this.scanOptions, this.checkSubmodules,
                scope.getObjectCache())) {
            boolean actualCaseAware = this.statusSettings.isCaseAware();
            Path repositoryPath = this.repository.getRoot();
            Path resolvedRepositoryPath = resolveSymlinks(repositoryPath);
            // True when the repository root was reached through a symlink; the visitor receives
            // both the original root and the resolved one.
            boolean resolvedSoftLinks = !Objects.equals(resolvedRepositoryPath, repositoryPath);
            PathStack pathStack = new PathStack(resolvedRepositoryPath, this.useIndexCache);
            // Used only by the deferred-entry pass through processEntry, so a path that turns up
            // more than once there is handled once.
            Set visitedPaths = new HashSet();
            StatusTracker tracker = new StatusTracker(scope.lfsResolver, objectWriter);
            // The visitor and the deferred-entry pass share this state; each deferred entry's
            // inaccessible flag is copied into it before that entry is processed.
            TrackerState trackerState = new TrackerState();
            List pending = new ArrayList();
            VisitedEntries visitedEntries = new VisitedEntries();
            TreeWalker treeWalker = new TreeWalker(this.useIndexCache);
            NodeMap nodeCache = new NodeMap();
            NodeList nodeList = new NodeList();
            // The visitor sends statuses as it walks and adds entries it cannot settle on the spot
            // to pending, which is handled after the walk.
            treeWalker.walk(resolvedRepositoryPath, new EntryVisitor(this,
                    resolvedRepositoryPath,
                    scope,
                    statusUi,
                    pathStack,
                    actualCaseAware,
                    nodeCache,
                    wtRanges,
                    visitedEntries,
                    nodeList,
                    trackerState,
                    resolvedSoftLinks,
                    repositoryPath,
                    tracker,
                    pending));
            boolean fullScan = scope.fullScan;
            if (!fullScan) {
                // Only a partial scan clears these caches here; a full scan keeps them and leaves
                // through RestartScanException after the deferred pass.
                scope.ignoreRules.clear();
                scope.lfsResolver.clear();
            }

            // Deduplicates deferred entries by path: the first entry for a path is processed and
            // any later ones for the same path are dropped.
            Set pendingFileNames = new HashSet();
            Iterator iterator = pending.iterator();

            while (iterator.hasNext()) {
                PendingEntry pendingEntry = (PendingEntry) iterator.next();
                Config filePath = pendingEntry.path;
                if (pendingFileNames.add(filePath)) {
                    TreeNode tree = pendingEntry.tree;
                    IndexEntry indexEntry = pendingEntry.entry;
                    // The tree node is checked only for file-tree entries and the index entry only
                    // for the others. For example, a deferred index entry that the walk already
                    // marked visited as an index entry is skipped.
                    if ((tree == null || !pendingEntry.fileTree || !visitedEntries.isVisited(tree, true)) && (indexEntry == null || pendingEntry.fileTree || !visitedEntries.isVisited(indexEntry, false))) {
                        trackerState.inaccessible = pendingEntry.inaccessible;
                        processEntry(pendingEntry.parentPath, pendingEntry.parentTree, filePath,
                                indexEntry, tree, statusUi, scope, visitedPaths,
                                trackerState, pendingEntry.fileTree, visitedEntries, actualCaseAware);
                    }
                }
            }
            if (fullScan) {
                // Signals the caller that this pass was a full scan and the scan has to run again.
                throw new RestartScanException();
            } else {
                // Every directory pushed during the walk must have been popped by now.
                Asserts.verify(pathStack.isEmpty(), "stack.isEmpty()");

                // Pending writes are flushed before the consistency check, so that check sees the
                // final state.
                scope.pendingWrites.flush();
                // every path sent to the sink must also be registered as scanned
                if (assertionsEnabled) {
                    // The failure message lists the first sent path that is missing from the
                    // scanned set, every scanned directory with its state, every scanned file and
                    // all sent paths.
                    ScanResult scanResult = scope.scanned;
                    for (Config sentPath : sentPaths) {
                        if (!scanResult.contains(sentPath)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("PROBLEM:\n");
                            sb.append(sentPath.toPathString()).append("\n");
                            sb.append("SCANNED (DIRS):\n");
                            ScanContext scanContext = scanResult.getContext();
                            for (Config scannedDirectory : (Set<Config>) scanContext.getDirectories()) {
                                sb.append(scannedDirectory).append(": ").append(scanContext.get(scannedDirectory)).append("\n");
                            }
                            sb.append("SCANNED (FILES):\n");
                            for (Config config : (Set<Config>) scanResult.getFiles()) {
                                sb.append(config).append("\n");
                            }
                            sb.append("SENT:\n");
                            for (Config config : sentPaths) {
                                sb.append(config).append("\n");
                            }
                            throw new AssertionFailure(sb.toString());
                        }
                    }
                }

            }
        } catch (IOException e) {
            throw new StatusException(e);
        }
    }

    /**
     * Returns the submodule paths whose status is anything other than unchanged; paths without an
     * entry are skipped, and no submodules gives an empty set.
     */
    public Set getLfsDirtyFiles() {
        Set scanned = new HashSet();
        Iterator iterator = this.submoduleStatuses.getPaths().iterator();

        while (iterator.hasNext()) {
            Config submodulePath = (Config) iterator.next();
            SubmoduleEntry submoduleEntry = this.submoduleStatuses.get(submodulePath);
            if (submoduleEntry != null && submoduleEntry.getStatus() != StatusKind.unchanged) {
                scanned.add(submodulePath);
            }
        }

        return scanned;
    }

    public boolean isDirty() {
        return this.scanSource.isDirty();
    }

    @NotNull
    LfsStatusFilter getLfsFilter() {
        return this.scanSource.getFilter();
    }

    /**
     * Handles one deferred entry and, recursively, the index entries below it. It marks the index
     * entry visited, skips paths already handled and sends a file or submodule status when the
     * path is in range. It then lets visitEntry decide whether to descend into the index children
     * whose parent is this entry.
     */
    private void processEntry(@NotNull Config wtPath,
                              @NotNull TreeNode wtTree,
                              @NotNull Config treeName,
                              @Nullable IndexEntry treeEntry,
                              @Nullable TreeNode indexTree,
                              @NotNull StatusSink statusUi,
                              @NotNull ScanState scanState,
                              @NotNull Set visitedPaths,
                              @NotNull TrackerState tracker,
                              boolean fileTree,
                              @NotNull VisitedEntries visitedEntries,
                              boolean actualCaseAware) throws IOException, StatusException {
        if (treeEntry != null) {
            boolean visited = visitedEntries.isVisited(treeEntry, fileTree);
            // Meeting the same index entry a second time is treated as an error, not skipped
            // quietly.
            if (visited) {
                throw new MissingEntryException("missing-entry-already-processed.2", treeName.toPathString());
            } else {
                visitedEntries.markVisited(treeEntry, fileTree);
            }
        }

        Config filePath = this.resolvePath(wtPath, treeName);
        // A path reached again through a different parent or subtree is processed only once.
        if (!visitedPaths.add(filePath)) {
            return;
        }

        // True while the path is not yet in the scanned set; sendEntry and sendSubmoduleStatus
        // then add it to that set.
        boolean managed = !scanState.scanned.contains(filePath);
        PathRanges wtRanges = scanState.wtRanges;
        // An index file entry, as opposed to one from the file tree, is reported directly as a
        // file using the shared tracker state as its file info.
        if (treeEntry != null && treeEntry.getKind() == EntryKind.file && !fileTree) {
            if (wtRanges.includes(filePath, true)) {
                tracker.kind = PathKind.FILE;
                this.sendEntry(filePath, tracker, treeEntry, null, scanState, managed, statusUi);
            }
        } else {
            boolean submoduleProcessed = false;
            // Submodule entries report their status when in range. Then, unless isSubmoduleSkipped
            // says to stop, processing goes on to their content like a directory.
            if (treeEntry != null && treeEntry.getKind() == EntryKind.submodule && !fileTree) {
                if (wtRanges.includes(filePath, true)) {
                    this.sendSubmoduleStatus(filePath, treeEntry, managed, scanState, statusUi);
                    submoduleProcessed = true;
                }

                if (isSubmoduleSkipped(treeEntry)) {
                    return;
                }
            }

            PathState pathState = wtRanges.getState(filePath, false);
            // A directory is looked at only if the ranges overlap it or hold a state for it;
            // without a state it is descended into without calling visitEntry.
            if (wtRanges.overlaps(filePath) || pathState != null) {
                boolean visitDirectory = true;
                if (pathState != null) {
                    visitDirectory = this.visitEntry(filePath,
                                                     treeEntry,
                                                     List.of(),
                                                     indexTree,
                                                     pathState,
                                                     false,
                                                     submoduleProcessed,
                                                     scanState,
                                                     statusUi);
                }
                if (visitDirectory) {
                    TreeNode descendantNode;

                    // The lookup gets a fresh node list so it does not disturb the one the walker
                    // uses.
                    descendantNode = scanState.fileTree.findChild(wtTree, treeName, new NodeList());

                    List indexEntries = new ArrayList();
                    if (descendantNode != null) {
                        // Collects only direct children: index entries whose parent is treeName,
                        // plus subtree paths with that parent, which are paired with a null entry.
                        // Returning true keeps the visit going.
                        descendantNode.visitChildren((indexEntry, indexSubtree) -> {
                            if (indexEntry != null) {
                                Config indexFilePath = indexEntry.getPath();
                                if (indexFilePath.getParent().equals(treeName)) {
                                    indexEntries.add(new Pair(indexFilePath, indexEntry));
                                }
                            }
                            if (indexSubtree != null) {
                                for (Config indexFilePath2 : (List<Config>) indexSubtree.getPaths()) {
                                    if (indexFilePath2.getParent().equals(treeName)) {
                                        indexEntries.add(new Pair(indexFilePath2, null));
                                    }
                                }
                            }

                            return true;
                        });
                    }
                    for (Pair pair : (List<Pair>) indexEntries) {
                        if (pair.second != null) {
                            // Index entries visited earlier are skipped here; entries paired with
                            // null always recurse and rely on visitedPaths to avoid repeats.
                            boolean visited = visitedEntries.isVisited((EntryBase) pair.second, false);
                            if (visited) {
                                continue;
                            }
                        }
                        // When no descendant node was found the list is empty, so a null node is
                        // never passed on.
                        this.processEntry(filePath, descendantNode, (Config) pair.first, (IndexEntry) pair.second, indexTree, statusUi, scanState, visitedPaths, tracker, false, visitedEntries, actualCaseAware);
                    }
                }
            }

        }
    }

    /**
     * Asserts that path is a direct child of wtParent. When case-aware the comparison ignores case
     * and the result reuses wtParent's spelling. For example, wtParent "Docs" and path
     * "docs/a.txt" give "Docs/a.txt".
     */
    private Config resolvePath(Config wtParent, Config path) {
        if (!this.statusSettings.isCaseAware()) {
            Asserts.isTrue(path.relativeTo(wtParent).getParent().isRoot());
            return path;
        } else {
            Asserts.isTrue(path.normalizeCase().relativeTo(wtParent.normalizeCase()).getParent().isRoot());
            return wtParent.resolve(Config.fromPath(path.getName()));
        }
    }

    /**
     * Reports a directory entry and returns whether the caller should descend into it. It records
     * the directory in the scanned map with either the given state or an empty one.
     */
    final boolean visitEntry(@NotNull Config filePath,
                                  @Nullable IndexEntry treeEntry,
                                  @NotNull List indexEntries,
                                  @Nullable TreeNode indexTree,
                                  @NotNull PathState pathState,
                                  boolean descendantDirs,
                                  boolean submoduleProcessed,
                                  @NotNull ScanState scanState,
                                  @NotNull StatusSink statusUi) throws IOException {
        // The descendantDirs argument is passed as the managed flag of createEntry; callers in
        // this class pass false.
        EntryStatus entryStatus = createEntry(filePath, treeEntry, indexEntries, indexTree, descendantDirs, this.repository, scanState, this.repositoryProperties);
        if (entryStatus == null) {
            // Entries without a status are still reported when the directory holds an LFS
            // repository: an untracked submodule status is sent and the path is marked scanned
            // with an empty state. Unless a submodule status was already sent for it.
            boolean lfsSpecialFile = isLfsRepositoryEntry(resolveFilePath(filePath, this.repository), repositoryProperties);
            if (lfsSpecialFile && !submoduleProcessed) {
                SubmoduleStatus status = new SubmoduleStatus(filePath,
                        filePath, null, StatusKind.untracked, null);

                logSubmoduleStatus(status, statusUi);

                scanState.scanned.put(filePath, PathState.EMPTY);
            }
            return false;
        } else {
            EntryAction kind = entryStatus.getAction();
            // Skipped entries stay hidden unless the sparse-checkout rules cover them, and with no
            // sparse rules they are always covered; hidden ones are not added to the scanned map.
            if (kind == EntryAction.skipped && !isIgnoredEntry(filePath, scanState.sparseCheckoutRules)) {
                logMessage(" ... is skipped.");
                return false;
            } else {
                // The entry is sent before the ignored and untracked checks, so the sink also sees
                // ignored and untracked directories.
                logEntry(entryStatus, pathState, statusUi);
                if (kind == EntryAction.ignored) {
                    logMessage(" ... is ignored.");
                    // An empty state marks the directory as scanned while its contents stay
                    // unscanned.
                    scanState.scanned.put(filePath, PathState.EMPTY);
                    return false;
                } else if (kind == EntryAction.untracked && !this.allowUntracked) {
                    logMessage(" ... is untracked, but not descending into untracked.");
                    scanState.scanned.put(filePath, PathState.EMPTY);
                    return false;
                } else {
                    // Only here is the caller's own state recorded, and only here does the walk
                    // descend.
                    scanState.scanned.put(filePath, pathState);
                    return true;
                }
            }
        }
    }

    /**
     * Wraps sendFileStatus with a consumer that sends each status to the sink and records its
     * index path. The consumer also adds the path to scanned when the flag is set, counts
     * untracked results and, with assertions on, records the sent path.
     */
    void sendEntry(Config wtParent, @NotNull FileInfo fileInfo, IndexEntry indexEntry, @Nullable List indexEntriesWithoutConflict, @NotNull ScanState scanState, boolean ignoredAtWtParent, @NotNull StatusSink statusUi) throws IOException, StatusException {
        sendFileStatus(wtParent, fileInfo, indexEntry, indexEntriesWithoutConflict, statusUi, (Consumer<FileStatus>) entry -> {
            logStatus(entry, statusUi);
            Config statusEntryFilePath = entry.getIndexPath();
            // Keyed and valued by the same index path, so a path sent twice leaves one entry.
            scanState.statusPaths.put(statusEntryFilePath, statusEntryFilePath);
            Config indexPath = entry.getPath();
            if (ignoredAtWtParent) {
                scanState.scanned.add(indexPath);
            }
            if (entry.getWorkingStatus().getState() == WorkingState.untracked) {
                ++scanState.untrackedCount;
            }

            if (assertionsEnabled) {
                sentPaths.add(indexPath);
            }

        }, scanState);
    }

    /**
     * Sends a submodule's status when one can be built; it is null when no submodule entry exists
     * or sparse-checkout rules exclude a skip-worktree entry. The path is still marked scanned
     * when managed.
     */
    final void sendSubmoduleStatus(@NotNull Config path,
                             @Nullable IndexEntry indexEntry,
                             boolean managed,
                             @NotNull ScanState scanState,
                             @NotNull StatusSink statusUi) throws IOException {
        SubmoduleStatus status = createSubmoduleStatus(path, indexEntry, this.submoduleStatuses, scanState.sparseCheckoutRules);
        if (isLogEnabled(false)) {
            logMessage(" Submodule status for " + path + " is " + status);
        }

        if (status != null) {
            Config statusFilePath = status.getIndexPath();
            scanState.statusPaths.put(statusFilePath, statusFilePath);

            traceSubmoduleStatus(status, this.repository);
            logSubmoduleStatus(status, statusUi);
        }

        if (managed) {
            scanState.scanned.add(path);
        }

    }

    /**
     * Returns false only for an entry that has an LFS object id and lock info carrying neither the
     * absent nor the uninitialized flag; any other case, including a null entry, stops the
     * descent.
     */
    private boolean isSubmoduleSkipped(@Nullable IndexEntry indexEntry) {
        if (indexEntry != null && LfsInfo.objectIdOf(indexEntry.getLfsInfo()) != null) {
            LockInfo lockInfo = LfsInfo.lockInfoOf(indexEntry.getLfsInfo());
            return lockInfo == null || lockInfo.hasFlag(LockFlag.absent) || lockInfo.hasFlag(LockFlag.uninitialized);
        } else {
            return true;
        }
    }

    /**
     * Returns true only when lfs/objects under the Git directory exists and is not empty, after
     * running the updater on a repository built from the root.
     */
    private static boolean updateLfsStates(@NotNull Repository repoDirectory, @NotNull LfsCallback lfsCallback, boolean forceFull) throws StatusException {
        Path lfsObjectDirectory = repoDirectory.getGitDirectory().resolve("lfs/objects");
        if (!Files.isDirectory(lfsObjectDirectory)) {
            return false;
        } else {
            boolean empty = Streams.isEmptyDirectory(lfsObjectDirectory);
            if (empty) {
                return false;
            } else {
                statusLog.info("Updating Git-LFS states");
                LfsStateUpdater lfsStateUpdater = new LfsStateUpdater(new Repository(repoDirectory.getRoot()), lfsCallback);
                lfsStateUpdater.update(false, forceFull);
                return true;
            }
        }
    }

    /**
     * Turns InvalidPathException into IOException so callers handle a single failure type.
     */
    private static boolean isLfsFileRequired(@NotNull Config wtParentBuffer, @NotNull ScanState scanState) throws IOException {
        try {
            return isLfsRepositoryEntry(scanState.repository.getFile(wtParentBuffer), scanState.repositoryProperties);
        } catch (InvalidPathException e) {
            throw new IOException(e);
        }
    }

    /**
     * At trace level it logs "F", the working code, the index code or a space, the path and the
     * bracketed index path; the status is sent whatever the log level.
     */
    private static void logStatus(@NotNull FileStatus fs, @NotNull StatusSink ui) {
        if (statusLog.isTraceEnabled()) {
            char wc = fs.getWorkingStatus().getState().getCode();
            IndexStatus ix = fs.getIndexStatus();
            char ic = ix != null ? ix.getKind().getCode() : ' ';
            statusLog.trace("F " + wc + " " + ic + " " + fs.getPath() + " [" + fs.getIndexPath() + "]");
        }

        ui.send(fs);
    }

    /**
     * Same pattern as logStatus with "D", the action name and the directory path.
     */
    private static void logEntry(@NotNull EntryStatus entryStatus, @NotNull PathState state, @NotNull StatusSink ui) {
        if (statusLog.isTraceEnabled()) {
            String kindName = entryStatus.getAction().getName();
            statusLog.trace("D " + kindName + "   " + entryStatus.getPath());
        }

        ui.send(entryStatus, state);
    }

    /**
     * Same pattern as logStatus with "S" for submodule statuses.
     */
    private static void logSubmoduleStatus(@NotNull SubmoduleStatus status, @NotNull StatusSink ui) {
        if (statusLog.isTraceEnabled()) {
            char wc = status.getStatus().getCode();
            IndexStatus ix = status.getIndexStatus();
            char ic = ix != null ? ix.getKind().getCode() : ' ';
            statusLog.trace("S " + wc + " " + ic + " " + status.getPath() + " [" + status.getIndexPath() + "]");
        }

        ui.send(status);
    }

    /**
     * Follows symlink chains until it reaches a path that is not a link. A relative target is
     * resolved against the link's parent; for example, /a/repo pointing to ../real becomes
     * /a/../real. The final path must be a directory.
     */
    private static Path resolveSymlinks(Path repositoryPath) throws IOException, StatusException {
        while (Files.isSymbolicLink(repositoryPath)) {
            Path target = Files.readSymbolicLink(repositoryPath);
            if (Platform.isWindows()) {
                // The Java literal stands for two backslashes, so doubled separators in Windows
                // link targets are collapsed to one.
                target = Path.of(target.toString().replace("\\\\", "\\"));
            }
            if (!target.isAbsolute()) {
                Path parentPath = repositoryPath.getParent();
                target = parentPath.resolve(target);
            }
            repositoryPath = target;
        }
        if (!Files.isDirectory(repositoryPath)) {
            throw new StatusException("Path '" + repositoryPath + "' is not directory.");
        }
        return repositoryPath;
    }

    private static boolean checkIgnored(Config filePath, boolean directory, IgnoreRules ignoreRules) throws IOException {
        if (statusLog.isDebugEnabled()) {
            statusLog.debug("Checking ignore for " + filePath + " (directory=" + directory + ")");
        }
        return ignoreRules.isIgnored(filePath, directory);
    }

    /**
     * Missing rules count as a match, so with no sparse-checkout rules every entry is treated as
     * covered.
     */
    private static boolean isIgnoredEntry(@NotNull Config filePath, @Nullable IgnoreRules ignoreRules) throws IOException {
        return ignoreRules == null || checkIgnored(filePath, true, ignoreRules);
    }

    private static Config resolveEntryPath(@NotNull Config treePath, @Nullable IndexEntry indexEntry) {
        return choosePath(treePath, indexEntry != null ? indexEntry.getPath() : null);
    }

    /**
     * Returns the index instance when both paths are equal and the tree path otherwise; a null
     * index path gives the tree path.
     */
    private static Config choosePath(@NotNull Config treePath, @Nullable Config indexPath) {
        if (indexPath == null) {
            return treePath;
        } else if (treePath.equals(indexPath)) {
            return indexPath;
        } else {
            return treePath;
        }
    }

    /**
     * Builds a submodule status from the stored submodule entry and the optional index entry.
     * Skip-worktree entries outside the sparse rules give null. Assume-valid entries map modified
     * and content-modified to assumedModified and every other status to assumedUnchanged.
     */
    @Nullable
    private static SubmoduleStatus createSubmoduleStatus(Config treePath,
                                                   @Nullable IndexEntry indexEntry,
                                                   SubmoduleStatuses submoduleEntries,
                                                   @Nullable IgnoreRules ignoreRules) throws IOException {
        SubmoduleEntry submoduleEntry = submoduleEntries.get(treePath);
        if (submoduleEntry == null) {
            return null;
        } else {
            Config indexPath = indexEntry != null ? indexEntry.getPath() : treePath;
            Config entryPath = choosePath(treePath, indexPath);
            LfsInfo lfsInfo = indexEntry != null ? indexEntry.getLfsInfo() : null;
            LfsData lfsData = indexEntry != null ? indexEntry.getLfsData() : null;
            ConflictKind conflictKind = indexEntry != null ? Index.conflictKindOf(indexEntry) : null;
            boolean assumeValid = lfsInfo != null && lfsInfo.isAssumeValid();
            boolean skipWorkTree = lfsInfo != null && lfsInfo.isSkipWorktree();
            ObjectKind indexKind = submoduleEntry.getKind();
            // Every stored submodule entry must carry a status; a null one fails the assertion.
            StatusKind statusKind = Asserts.notNull(submoduleEntry.getStatus());
            if (skipWorkTree) {
                if (!isIgnoredEntry(entryPath, ignoreRules)) {
                    return null;
                }

                statusKind = StatusKind.skipped;
            } else if (assumeValid) {
                if (statusKind != StatusKind.modified && statusKind != StatusKind.contentModified) {
                    statusKind = StatusKind.assumedUnchanged;
                } else {
                    statusKind = StatusKind.assumedModified;
                }
            }

            ObjectId indexBlob = lfsInfo != null ? lfsInfo.getObjectId() : null;
            ObjectId indexHash = lfsData != null ? ObjectIds.combine(indexBlob, lfsData.getObjectId()) : null;
            // Index status exists only with a known kind and a blob or hash; size and time are
            // unknown for gitlinks, hence -1.
            IndexStatus indexStatus = indexKind != null && (indexBlob != null || indexHash != null) ? new IndexStatus(indexKind, indexBlob, indexHash, ObjectType.GITLINK, conflictKind, assumeValid, skipWorkTree, -1L, -1L) : null;
            return new SubmoduleStatus(indexPath, entryPath, indexStatus, statusKind, submoduleEntry.getDetails());
        }
    }

    /**
     * Classifies a directory entry as skipped, directory, tracked, ignored or untracked, or
     * returns null when nothing should be reported. The flags collect, across the entry and any
     * extra index entries, whether index entries exist and whether any of them carries an object
     * id or LFS data.
     */
    @Nullable
    private static EntryStatus createEntry(@NotNull Config filePath,
                                           @Nullable IndexEntry entry,
                                           @NotNull List indexEntries,
                                           @Nullable TreeNode indexTree,
                                           boolean managed,
                                           Repository repository,
                                           ScanState scanState,
                                           RepoProperties repositoryProperties) throws IOException {
        boolean hasTreeEntry = false;
        boolean hasBlob = false;
        boolean hasHash = false;
        LfsInfo lfsInfo;
        LfsData lfsData;
        if (entry != null) {
            lfsInfo = entry.getLfsInfo();
            lfsData = entry.getLfsData();
            hasTreeEntry = true;
            hasBlob = lfsInfo != null && lfsInfo.getObjectId() != null;
            hasHash = lfsData != null;
        }

        for (Iterator iterator = indexEntries.iterator(); iterator.hasNext();) {
            IndexEntry indexEntry = (IndexEntry) iterator.next();
            LfsInfo pointerInfo = indexEntry.getLfsInfo();
            LfsData lfsObject = indexEntry.getLfsData();
            hasTreeEntry = true;
            hasBlob |= pointerInfo != null && pointerInfo.getObjectId() != null;
            hasHash |= lfsObject != null;
        }

        // The index entry's path is used only when some entry has a blob or hash; otherwise the
        // walked path stays.
        Config resolvedPath = resolveEntryPath(filePath, !hasBlob && !hasHash ? null : entry);
        boolean directory = indexTree != null && indexTree.isDirectory();

        EntryAction kind;
        // An excluded index tree is skipped unless it is the root.
        if (indexTree != null && indexTree.isExcluded() && !resolvedPath.isRoot()) {
            kind = EntryAction.skipped;
        } else if (!managed) {
            if (!directory) {
                if (scanState.statusSource.getStatuses(resolvedPath).isEmpty()) {
                    return null;
                }

                kind = EntryAction.tracked;
            } else {
                kind = EntryAction.directory;
            }
        } else if (!resolvedPath.isRoot() && !directory) {
            if (checkIgnored(resolvedPath, true, scanState.ignoreRules)) {
                kind = EntryAction.ignored;
            } else if (isLfsRepositoryEntry(resolveFilePath(resolvedPath, repository), repositoryProperties)) {
                return null;
            } else if (hasTreeEntry && !hasBlob && !hasHash) {
                kind = EntryAction.tracked;
            } else {
                kind = EntryAction.untracked;
            }
        } else {
            // The root and directories are always tracked.
            kind = EntryAction.tracked;
        }

        return new EntryStatus(resolvedPath, kind);
    }

    /**
     * Builds the file statuses for one working-tree path and passes each to the consumer. Paths
     * without an index object get an unversioned status. Otherwise the index status, LFS status
     * and working state are worked out, with separate branches for a file that is present and one
     * that is missing.
     */
    private static void sendFileStatus(@NotNull Config wtParentBuffer,
                                        @NotNull FileInfo fileInfo,
                                        @Nullable IndexEntry originalIndexEntry,
                                        @Nullable List indexEntriesWithoutConflict,
                                        @NotNull ScanUi ui,
                                        @NotNull Consumer consumer,
                                        @NotNull ScanState scanState) throws IOException, StatusException {
        // Null or object-less index entries are treated as unversioned; no status is sent when the
        // file does not exist.
        if (originalIndexEntry == null || lfsObjectId(originalIndexEntry) == null) {
            FileStatus entry = createUnversionedStatus(wtParentBuffer, fileInfo, scanState, wtParentBuffer);
            if (entry != null) {
                consumer.accept(entry);
            }

        } else {
            LfsInfo lfsInfo = originalIndexEntry.getLfsInfo();
            LfsData lfsData = originalIndexEntry.getLfsData();
            // The expected type comes from the LFS data when present; otherwise the LFS info must
            // be non-null.
            ObjectType expectedType = lfsData != null ? lfsData.getType() : Asserts.notNull(lfsInfo).getType();
            ObjectId indexBlob = lfsInfo != null ? lfsInfo.getObjectId() : null;
            ObjectId indexHash = lfsData != null ? ObjectIds.combine(indexBlob, lfsData.getObjectId()) : null;
            if (indexBlob == null && indexHash == null) {
                throw new AssertionFailure(originalIndexEntry.toString());
            } else {
                IndexEntry concreteIndexEntry = originalIndexEntry;
                // Among conflict-free entries, one whose path equals the working path replaces the
                // original as the concrete entry.
                if (indexEntriesWithoutConflict != null) {
                    Iterator iterator = indexEntriesWithoutConflict.iterator();

                    while (iterator.hasNext()) {
                        IndexEntry candidate = (IndexEntry) iterator.next();
                        if (wtParentBuffer.equals(candidate.getPath())) {
                            concreteIndexEntry = candidate;
                            break;
                        }
                    }
                }

                ObjectKind indexKind = ScanSource.kindOf(concreteIndexEntry);
                Config indexPath = concreteIndexEntry.getPath();
                if (indexKind == null) {
                    throw new AssertionFailure(indexPath.toString());
                } else {
                    Config statusPath = resolveEntryPath(wtParentBuffer, concreteIndexEntry);
                    boolean assumeValid = lfsInfo != null && lfsInfo.isAssumeValid();
                    boolean skipWorkTree = lfsInfo != null && lfsInfo.isSkipWorktree();
                    // Size and modification time come from the LFS info and default to zero
                    // without it.
                    long sizeOnDisk = lfsInfo != null ? lfsInfo.getSize() : 0L;
                    int mtime = lfsInfo != null ? lfsInfo.getModified() : 0;
                    IndexStatus indexStatus = new IndexStatus(indexKind, indexBlob, indexHash, expectedType, Index.conflictKindOf(concreteIndexEntry), assumeValid, skipWorkTree, sizeOnDisk, mtime);

                    LfsStatus lfsStatus;
                    boolean hasLfsStateResolver = scanState.lfsStateResolver != null;
                    // LFS state is resolved only when the scan state has a resolver and the index
                    // holds a blob.
                    if (hasLfsStateResolver && indexBlob != null) {
                        lfsStatus = scanState.lfsStateResolver.getState(scanState.repository, statusPath, indexPath, indexBlob);
                        ScanSource.trace(
                                statusPath,
                                () -> "sendFileStati: lfsKind=" + lfsStatus.getState() + ";lock=" + lfsStatus.getLock());
                    } else {
                        lfsStatus = LfsStatus.NONE;
                        ScanSource.trace(statusPath, () -> "sendFileStati: no LFS state");
                    }

                    boolean isFoundDirectory = !fileInfo.inaccessible && fileInfo.getKind() == PathKind.DIR;
                    boolean isFoundFile = fileInfo.exists();
                    // A present file that is not an accessible directory is compared with the
                    // index; anything else takes the missing-file branch below.
                    if (isFoundFile && !isFoundDirectory) {
                        ScanRule conflictRule;
                        WorkingState wt;
                        if (!skipWorkTree) {
                            // The file info's path is set to the status path before the comparison
                            // so the comparison works on that path.
                            fileInfo.path = statusPath;
                            conflictRule = scanState.scanSource.compare(concreteIndexEntry, fileInfo, ui);
                            // Precedence: inaccessible, then intent-to-add, which drops the rule,
                            // then removed (ignored or untracked), then assume-valid. With no rule
                            // the index kind decides; otherwise the rule says content-modified or
                            // modified.
                            if (conflictRule != null && conflictRule.isInaccessible()) {
                                isFoundFile = false;
                                wt = WorkingState.inaccessible;
                            } else if (conflictRule != null && lfsInfo != null && lfsInfo.isIntentToAdd()) {
                                wt = WorkingState.intentToAdd;
                                conflictRule = null;
                            } else if (indexKind == ObjectKind.removed) {
                                wt = resolveWorkingTreeState(statusPath, scanState.ignoreRules);
                            } else if (assumeValid) {
                                if (conflictRule == null) {
                                    wt = WorkingState.assumedUnchanged;
                                } else {
                                    wt = WorkingState.assumedModified;
                                }
                            } else if (conflictRule == null) {
                                if (indexKind == ObjectKind.modified) {
                                    wt = WorkingState.modified;
                                } else if (indexKind == ObjectKind.typeChanged) {
                                    wt = WorkingState.typeChanged;
                                } else {
                                    wt = WorkingState.unchanged;
                                }
                            } else {
                                wt = conflictRule.isContentModified() ? WorkingState.contentModified : WorkingState.modified;
                            }
                        } else {
                            wt = WorkingState.skipped;
                            conflictRule = null;
                        }

                        // Each of these flags is false when there is no comparison rule.
                        final boolean reduceSize = conflictRule != null && conflictRule.reducesSize();
                        final boolean replaceInRepo = conflictRule != null && conflictRule.replacesInRepo();
                        final boolean useVersionFile = conflictRule != null && conflictRule.usesVersionFile();
                        final boolean allSymbolicLinks = conflictRule != null && conflictRule.allSymbolicLinks();

                        // A conflict resolution is attached only to conflicted entries that came
                        // back with a rule.
                        ConflictResolution conflictResolution =
                                indexKind != ObjectKind.conflicted || conflictRule == null
                                        ? null
                                        : ConflictResolution.of(conflictRule);

                        WorkingStatus workingStatus = new WorkingStatus(wt, reduceSize, replaceInRepo, useVersionFile,
                                allSymbolicLinks, conflictResolution);

                        List duplicateStatuses = Collections.emptyList();

                        boolean insensitive = false;

                        // Scans the conflict-free entries for case or location variants of this
                        // path and builds missing-file statuses for an added/removed pair that
                        // shares the parent.
                        if (indexEntriesWithoutConflict != null) {
                            duplicateStatuses = new ArrayList();
                            Iterator iterator = indexEntriesWithoutConflict.iterator();

                            while (iterator.hasNext()) {
                                IndexEntry entry = (IndexEntry) iterator.next();
                                LfsInfo ll = entry.getLfsInfo();
                                LfsData ld = entry.getLfsData();
                                ObjectKind kind = ScanSource.kindOf(entry);
                                Config path = entry.getPath();
                                if (statusPath.equals(path)) {
                                    continue;
                                }
                                // A different parent marks the entry a duplicate. Any same-parent
                                // pair other than added against removed does the same.
                                if (!statusPath.getParent().equals(path.getParent())) {
                                    insensitive = true;
                                } else {
                                    if (indexKind != ObjectKind.added || kind != ObjectKind.removed) {
                                        insensitive = true;
                                        continue;
                                    }

                                    ObjectId entryBlob = lfsObjectId(entry);
                                    // The duplicate's hash combines the main entry's blob with the
                                    // duplicate's own object id.
                                    ObjectId entryHash = ObjectIds.combine(indexBlob, entryBlob);
                                    ObjectType entryType = ld != null ? ld.getType()
                                            : ll != null ? ll.getType() : null;
                                    WorkingStatus duplicateWorkingStatus =
                                            new WorkingStatus(WorkingState.missing, false, false, false, false,
                                                    conflictResolution);
                                    IndexStatus duplicateIndexStatus = new IndexStatus(Asserts.notNull(kind), LfsInfo.objectIdOf(ll), entryHash,
                                            entryType,
                                            Index.conflictKindOf(entry),
                                            false,
                                            skipWorkTree,
                                            ll != null ? ll.getSize() : 0,
                                            ll != null ? ll.getModified() : 0);
                                    // Clears the flag, so only entries examined after the last
                                    // added/removed pair can set it again.
                                    insensitive = false;
                                    duplicateStatuses.add(new FileStatus(path, path,
                                            false,
                                            DuplicateKind.none,
                                            duplicateIndexStatus, duplicateWorkingStatus,
                                            lfsStatus, 0L, 0L));
                                }
                            }
                        }

                        DuplicateKind duplicateKind;

                        if (insensitive) {
                            duplicateKind = DuplicateKind.duplicate;
                        } else {
                            // Without a duplicate mark the kind is derived by comparing the index
                            // and status paths.
                            duplicateKind = DuplicateKind.of(indexPath, statusPath);
                        }

                        FileStatus fileStatus = new FileStatus(indexPath, statusPath,
                                isFoundFile,
                                duplicateKind,
                                indexStatus, workingStatus,
                                lfsStatus, fileInfo.getSize(), fileInfo.getModifiedNanos() / 1000000);
                        // The primary status is sent before its duplicates.
                        consumer.accept(fileStatus);
                        logFileStatus(fileStatus, "sendFileStati");

                        for (FileStatus duplicateStatus : (List<FileStatus>)duplicateStatuses) {
                            consumer.accept(duplicateStatus);
                            logFileStatus(duplicateStatus, "sendFileStati: duplicate");
                        }
                        // Returning here keeps the missing-file branch below from sending a second
                        // status.
                        return;
                    }

                    WorkingState wt;
                    // Precedence: skip-worktree, then inaccessible, assume-valid, removed. A
                    // directory that is an LFS repository is reported as modified, and anything
                    // else as missing.
                    if (skipWorkTree) {
                        // Skip-worktree paths outside the sparse-checkout rules send nothing at
                        // all.
                        if (!isIgnoredEntry(statusPath, scanState.sparseCheckoutRules)) {
                            ScanSource.trace(statusPath, () -> "sendFileStati: not covered by sparse checkout");
                            return;
                        }

                        wt = WorkingState.skipped;
                    } else if (fileInfo.inaccessible) {
                        wt = WorkingState.inaccessible;
                    } else if (assumeValid) {
                        wt = WorkingState.assumedModified;
                    } else if (indexKind == ObjectKind.removed) {
                        wt = WorkingState.removed;
                    } else if (isFoundDirectory && isLfsFileRequired(statusPath, scanState)) {
                        wt = WorkingState.modified;
                    } else {
                        wt = WorkingState.missing;
                    }

                    ConflictResolution conflictResolution;
                    // A missing conflicted file resolves to ours for ours and ours-only, to theirs
                    // for theirs and theirs-only, and to no resolution otherwise.
                    if (indexKind == ObjectKind.conflicted) {
                        ConflictKind conflictKind = Index.conflictKindOf(concreteIndexEntry);
                        if (conflictKind != ConflictKind.ours && conflictKind != ConflictKind.oursOnly) {
                            if (conflictKind == ConflictKind.theirs || conflictKind == ConflictKind.theirsOnly) {
                                conflictResolution = ConflictResolution.equalsTheirs;
                            } else {
                                conflictResolution = null;
                            }
                        } else {
                            conflictResolution = ConflictResolution.equalsOurs;
                        }
                    } else {
                        conflictResolution = null;
                    }

                    WorkingStatus workingStatus = new WorkingStatus(wt, false, false, false, isFoundDirectory, conflictResolution);
                    DuplicateKind duplicateKind = DuplicateKind.of(indexPath, statusPath);
                    // A missing file is reported as not found, with zero size and time.
                    FileStatus fileStatus = new FileStatus(indexPath, statusPath,
                            false,
                            duplicateKind,
                            indexStatus, workingStatus, lfsStatus, 0L, 0L);
                    consumer.accept(fileStatus);
                    logFileStatus(fileStatus, "sendFileStati");
                }
            }
        }
    }

    private static void logFileStatus(FileStatus fs, String info) {
        // The message is built inside the supplier passed to ScanSource.trace, which decides
        // whether to use it for the given path.
        ScanSource.trace(fs.getPath(), () -> {
            WorkingStatus workingTreeStatus = fs.getWorkingStatus();
            IndexStatus indexStatus = fs.getIndexStatus();
            LfsStatus lfsState = fs.getLfsStatus();
            LockDetails lfsLock = lfsState.getLock();
            return info + ": workingTreeStatus=" + workingTreeStatus.getState() + ";indexStatus="
                    + (indexStatus != null ? indexStatus.getKind() : "<null>") + ";lfsState=" + lfsState.getState() + ";lfsLock="
                    + (lfsLock != null ? lfsLock.getOwner() : "<null>");
        });
    }

    @Nullable
    private static ObjectId lfsObjectId(@NotNull IndexEntry indexEntry) {
        LfsData lfsData = indexEntry.getLfsData();
        if (LfsData.objectIdOf(lfsData) != null) {
            return LfsData.objectIdOf(lfsData);
        } else {
            LfsInfo lfsInfo = indexEntry.getLfsInfo();
            return LfsInfo.objectIdOf(lfsInfo);
        }
    }

    /**
     * Creates a status for a file that is not versioned.
     * Returns null if the file does not exist.
     *
     * @param indexName      Path of tree entry relative to root
     * @param fileInfo       Information about the path
     * @param scanState      Current scanning state
     * @param wtParentBuffer Path of the current working tree subfolder.
     * @return New file status or null if none
     */
    @Nullable
    private static FileStatus createUnversionedStatus(@NotNull Config indexName, @NotNull FileInfo fileInfo, @NotNull ScanState scanState, @NotNull Config wtParentBuffer) throws IOException {
        // Returns null when the file does not exist; sendFileStatus then sends nothing for it.
        if (!fileInfo.exists()) {
            ScanSource.trace(indexName, () -> "createUnversionedStatus: no fileInfo exists");
            return null;
        }

        // An unversioned file is ignored when the ignore rules match it as a file and untracked
        // otherwise.
        WorkingState wt = resolveWorkingTreeState(indexName, scanState.ignoreRules);
        // The LFS kind is looked up only when the scan state has an LFS state resolver; without
        // one the status carries NONE.
        StateKind kind = scanState.lfsStateResolver != null ? scanState.lfsResolver.getState(indexName) : null;
        LfsStatus lfsStatus = kind != null ? new LfsStatus(kind, null) : LfsStatus.NONE;

        WorkingStatus status = new WorkingStatus(wt, false, false, false, false,
                null);
        FileStatus fileStatus = new FileStatus(wtParentBuffer, indexName,
                true,
                DuplicateKind.none,
                null,
                status, lfsStatus, fileInfo.getSize(), fileInfo.getModifiedNanos() / 1000000);

        logFileStatus(fileStatus, "createUnversionedStatus");
        return fileStatus;
    }

    @NotNull
    private static WorkingState resolveWorkingTreeState(@NotNull Config filePath, @NotNull IgnoreRules ignoreRules) throws IOException {
        if (checkIgnored(filePath, false, ignoreRules)) {
            return WorkingState.ignored;
        } else {
            return WorkingState.untracked;
        }
    }

    /**
     * Checks in increasing cost: the lfs subpath exists, a store is found, the store is valid, and
     * finally opening and verifying it. A StatusException from any of these steps makes the answer
     * false.
     */
    private static boolean isLfsRepositoryEntry(Path filePath, RepoProperties repositoryProperties) {
        if (!Files.exists(Config.join(filePath, LfsStore.lfsDirectory))) {
            return false;
        } else {
            if (LfsStore.find(filePath, repositoryProperties.getOptions()) == null) {
                return false;
            } else {
                final boolean valid = LfsStore.isValid(filePath, repositoryProperties);
                if (!valid) {
                    return false;
                } else {
                    // Try-with-resources closes the opened store whether or not verification
                    // succeeds.
                    try (final LfsStore lfsObjectReaderDispatcher = LfsStore.open(filePath, null, repositoryProperties)) {
                        lfsObjectReaderDispatcher.verify();
                        return true;
                    } catch (StatusException e) {
                        return false;
                    }
                }
            }
        }
    }

    @NotNull
    private static Path resolveFilePath(@NotNull Config indexName, Repository repository) throws IOException {
        final Path result;
        try {
            result = repository.getFile(indexName);
        } catch (InvalidPathException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }

        return result;
    }

    private static void logMessage(String message) {
        if (forceTracing) {
            statusLog.info(message);
        } else {
            statusLog.debug(message);
        }
    }

    /**
     * The argument selects trace level instead of debug level; forced tracing always reports true.
     */
    private static boolean isLogEnabled(boolean trace) {
        if (forceTracing) {
            return true;
        } else {
            return trace ? statusLog.isTraceEnabled() : statusLog.isDebugEnabled();
        }
    }

    private static void traceSubmoduleStatus(SubmoduleStatus submoduleStatus, Repository repository) {
        if (tracePath != null) {
            // Both sides are lower-cased before the suffix test; the test matches on either the
            // path or the index path.
            if (CaseFold.fold(submoduleStatus.getPath().toPathString()).endsWith(tracePath.toLowerCase())
                    || CaseFold.fold(submoduleStatus.getIndexPath().toPathString()).endsWith(tracePath.toLowerCase())) {
                statusLog.info("trace: " + submoduleStatus.toString() + " (" + repository.getRoot() + ")");
            }
        }
    }

    /**
     * Hashes a small working file the way a pointer would be stored, so scan can tell whether the
     * file still holds pointer text. A missing file or one over 1024 bytes gives null; other read
     * errors become ReadException.
     */
    @Nullable
    private static ObjectId readLfsPointer(@NotNull Repository wt, @NotNull Config path, @NotNull LfsStatusFilter lfsObjectReader) throws InvalidPathException, RestartScanException, ReadException {
        try {
            Path filePath = wt.getFile(path);
            long fileSize = Files.size(filePath);
            if (fileSize > 1024) { // 1KB
                return null;
            }
            final byte[] bytes;
            // CRLF pairs are rewritten to LF while reading, so a pointer saved with Windows line
            // endings hashes the same as the LF original.
            try(InputStream fileStream = new CrlfFilterStream(Files.newInputStream(filePath), new byte[] { '\r', '\n' }, new byte[] { '\n' })) {
                bytes = Streams.readAll(fileStream);
            }

            // The object id is computed over the normalized bytes and their count, which can be
            // shorter than the size on disk.
            return lfsObjectReader.computeObjectId(new ByteArrayInputStream(bytes), bytes.length, ScanUi.DEFAULT, null);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }
}
