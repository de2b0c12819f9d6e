/*
 * Rewords the messages of marked commits on the current branch in the background. When HEAD
 * changes, a forced background task loads each branch commit that is not yet pending and asks the
 * user once for confirmation. It then reuses a cached message, or diffs the commit against its
 * first parent and starts one MessageComposer per commit on virtual threads. ComposeCallback
 * writes results into pendingCommits and generatedMessages under stateLock. updateCompletedCommits
 * then checks that HEAD and the tracked-branch commit are unchanged, builds the new messages,
 * rewrites the commits through CommitMessageRewriter and refreshes on the UI thread. rootIndex
 * invalidates pending work when the repository root changes.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitMessageReworder implements AiCommitFeature {
    // Static
    static final Logger log = Logs.get("norterex.ai.commitMessageReworder");
    /**
     * These are shared static settings; createMenuItem compares the two regex values with their
     * defaults to pick the menu title.
     */
    static final com.syntevo.q.core.prop.StringProperty aiRegexProperty = new AiRegexProperty();
    static final com.syntevo.q.core.prop.StringProperty wipRegexProperty = new WipRegexProperty();
    static final com.syntevo.q.core.prop.StringProperty wipPrefixProperty = new WipPrefixProperty();

    // Fields
    private final @NotNull TaskQueue threadScheduler;

    // State
    final Object stateLock = new Object();
    /**
     * Serialises the confirmation check across composition runs, so askedForConfirmation is read,
     * the dialog shown and the flag cleared as one step.
     */
    private final Object composeLock = new Object();
    /**
     * Compose and update tasks capture this value when they are scheduled. updateCompletedCommits
     * clears pendingCommits if the value has moved since then: for example, a task that captured 3
     * sees 4 after a root switch and discards everything.
     */
    private final AtomicInteger rootIndex = new AtomicInteger(); // Incremented whenever the repository changes
    /**
     * Maps CommitId to PendingCommit. An entry with a non-null composer is still generating; an
     * entry with a generatedMessage or an error has finished.
     */
    final Map pendingCommits = new HashMap(); // Guarded by stateLock
    /**
     * Caches stripped AI output by MessageCacheKey, so a re-run for the same commit, repository,
     * model and prompt skips the model call; it is cleared when the root changes.
     */
    final Map generatedMessages = new HashMap(); // Guarded by stateLock

    // Internals
    final @NotNull AiContext context;
    /**
     * Asked, on the UI thread, to refresh the repository after commits were rewritten.
     */
    private final RepositoryRefresher refresher;
    /**
     * Holds the latest state passed to initiate. It is volatile because background tasks compare
     * their own captured state against it to detect a moved HEAD or upstream.
     */
    private volatile @Nullable ReworderState currentState;
    // true while the user still has to confirm background rewording
    private volatile boolean askedForConfirmation;

    /**
     * Registers the new instance with the context before returning it, so callers use this instead
     * of the private constructor.
     */
    public static CommitMessageReworder create(@NotNull RepositoryRefresher refresher, @NotNull AiContext context) {
        CommitMessageReworder reworder = new CommitMessageReworder(context, refresher);
        context.register(reworder);
        return reworder;
    }

    private CommitMessageReworder(@NotNull AiContext context, @NotNull RepositoryRefresher refresher) {
        super();
        this.context = context;
        this.refresher = refresher;
        this.threadScheduler = new TaskQueue(context.getTaskRunner());
        // Confirmation is required only until it has been given once, because the settings flag
        // persists that answer across instances.
        this.askedForConfirmation = !context.getSettings().isRewordingConfirmed();
    }

    /**
     * Called on the UI thread for each state change. A new HEAD starts composition for the branch,
     * while an unchanged HEAD only schedules a non-forced completion check; with a null state or
     * key provider, only the state is recorded.
     */
    public void initiate(@Nullable ReworderState state, @Nullable ApiKeyProvider apiKeyProvider, @NotNull KeyCollector keys, @NotNull String keyPrefix) {
        UiThread.assertCurrent();
        ReworderState oldState = currentState;
        // The state is stored before any early return, so later comparisons see the newest state
        // even while rewording is disabled.
        currentState = state;
        if (state != null && apiKeyProvider != null) {
            if (!isEnabled()) {
                log.debug("Initiate: !enabled");
                return;
            }

            CommitMessageConfig commitMessagePrompt = CommitMessagePrompts.find(state.getConfiguration(), context.getSettings());
            if (commitMessagePrompt == null) {
                log.debug("Initiate: commitMessagePrompt == null");
                return;
            }

            // A different repository root drops cached messages and bumps rootIndex, so results
            // that are still arriving for the old root get discarded later.
            if (oldState == null || !Objects.equals(oldState.getRepositoryState().getRepositoryRoot(), state.getRepositoryState().getRepositoryRoot())) {
                synchronized (stateLock) {
                    generatedMessages.clear();
                    rootIndex.incrementAndGet();
                }
            }

            RepositoryState repoState = state.getRepositoryState();
            CommitId commit = state.getRepositoryState().getHead();
            CommitId oldCommit = Nullables.map(oldState, (s) -> {
                return s.getRepositoryState().getHead();
            });
            // Composition starts only when HEAD moved. The loaded HEAD commit info must carry the
            // same id; otherwise nothing is started and a warning is logged.
            if (commit != null && !Objects.equals(oldCommit, commit)) {
                Commit c = repoState.getHeadCommitInfo();
                if (c != null && Objects.equals(c.getId(), commit)) {
                    log.debug("Initiate: Starting to compose message for HEAD commit " + commit);
                    this.composeMessages(state, commitMessagePrompt, apiKeyProvider, rootIndex.get());
                } else {
                    log.warn("Initiate: Inconsistent index-state");
                }
            } else {
                log.debug("Initiate: HEAD equal: " + commit);
                // Non-forced, so the check is skipped while the scheduler is busy.
                scheduleRefresh(() -> {
                    updateCompletedCommits(state, rootIndex.intValue());
                }, false);
            }
        } else {
            log.debug("Initiate: state == null || apiKeyProvider == null");
        }
    }

    @Override
    public void addEnabledKeys(@NotNull KeyCollector keys, @NotNull String keyPrefix) {
        // The rewording key is added only while the feature is enabled in settings.
        if (isEnabled()) {
            keys.add(keyPrefix + "commitMessageRewording");
        }
    }

    @Override
    public void fillMenu(@NotNull MenuGroup group) {
        group.add(createMenuItem());
    }

    private MenuAction createMenuItem() {
        String title;
        // The specific title appears only while both regex properties hold their default values;
        // any customised regex falls back to the generic title.
        if (Objects.equals(CommitMessageReworder.aiRegexProperty.getValue(), "(?<=^|\\s)@ai(?=$|\\s|<)") && Objects.equals(CommitMessageReworder.wipRegexProperty.getValue(), "wip|WIP")) {
            title = "Reword '@ai' and 'WIP' commits";
        } else {
            title = "Reword marked commits";
        }

        return new RewordToggleAction(this, title);
    }

    final boolean isEnabled() {
        return context.getSettings().isRewordingEnabled();
    }

    void setEnabled(boolean value) {
        context.getSettings().setRewordingEnabled(value);
    }

    /**
     * Queued as a forced task, so it runs even if another task is pending. It selects commits,
     * confirms once, reuses cached messages, starts the composers, waits for them, and finally
     * calls updateCompletedCommits with the rootIndex captured when it was scheduled.
     */
    private void composeMessages(@NotNull ReworderState state, @NotNull CommitMessageConfig commitMessagePrompt, @NotNull ApiKeyProvider apiKeyProvider, int rootIndex) {
        scheduleRefresh(() -> {
            RepositoryState repoState = state.getRepositoryState();
            // Only a NORMAL repository state is processed; any other state ends the task without
            // changes.
            if (repoState.getState() != RepositoryStateKind.NORMAL) {
                return;
            }

            List branchCommits = collectList(state.getBranchCommits());
            List commitsToInspect = new ArrayList();
            synchronized (stateLock) {
                branchCommits.forEach((commit) -> {
                    PendingCommit data = (PendingCommit)pendingCommits.get(commit);
                    // A commit is inspected again only when it has no entry, or when its entry
                    // holds neither a running composer nor a message, for example after an error.
                    if (data == null || data.composer == null && data.generatedMessage == null) {
                        commitsToInspect.add(commit);
                    }

                });
            }

            MarkerReplacer markerReplacer = MarkerReplacer.getInstance();
            List composers = new ArrayList();

            try (RepositoryAccess cr = context.openRepository(repoState)) {
                for (CommitId commit : (List<CommitId>) commitsToInspect) {
                    int commitDiffLimit = commitMessagePrompt.getDiffLimit();
                    Commit commitInfo = cr.getRepository().loadCommit(commit);
                    String originalMessage = commitInfo.getMessage().trim();
                    // A null result from replacing the marker with an empty string means the
                    // commit is skipped entirely.
                    String strippedMessage = markerReplacer.replace(originalMessage, "");
                    if (strippedMessage != null) {
                        synchronized(composeLock) {
                            // isEnabled is evaluated on the UI thread through syncCall. A disabled
                            // feature aborts the task before any dialog appears.
                            if (askedForConfirmation) {
                                boolean enabled = Boolean.TRUE.equals(UiThread.syncCall(CommitMessageReworder.this::isEnabled, context.getDisplay()));
                                if (!enabled) {
                                    log.info("Cancelling composition, not enabled");
                                    return;
                                }

                                // Declining disables rewording and ends the whole task; entries
                                // already put into pendingCommits in this run stay there.
                                boolean confirmed = ConfirmationDialog.show("sgAiCommitMessageReworder", "Commit Message Rewording", "Do you want to reword marked commits in the background?", "NorteRex has detected a commit message containing an AI-generation marker. If the commit has not yet been pushed, it can be automatically reworded in the background.\n\nYou can enable or disable this option from the AI popup menu.", "Reword", false, context.getShell());
                                if (!confirmed) {
                                    log.info("Cancelling composition, not confirmed");
                                    UiThread.syncExec(() -> {
                                        this.setEnabled(false);
                                    }, context.getDisplay());
                                    return;
                                }

                                // The flag is cleared before the setting is persisted, so later
                                // commits in this loop and later runs skip the dialog.
                                askedForConfirmation = false;
                                UiThread.syncExec(() -> {
                                    context.getSettings().setRewordingConfirmed(true);
                                }, context.getDisplay());
                            }
                        }

                        List parentHashes = commitInfo.getParentIds();
                        // Model and prompt are part of the key, so changing either one forces
                        // fresh generation for the same commit.
                        MessageCacheKey cacheKey = MessageCacheKey.of(commit, cr.getRepository().getIdentity(), commitMessagePrompt.getModel(), commitMessagePrompt.getPrompt());
                        synchronized (stateLock) {
                            String existingMessage = (String)generatedMessages.get(cacheKey);
                            // A cached message is recorded as already generated, and no composer
                            // is started for that commit.
                            if (existingMessage != null) {
                                log.info("Compose: Commit " + commit + ": reusing existing message with hash " + cacheKey);
                                pendingCommits.put(commit, new PendingCommit(cacheKey, originalMessage, existingMessage, null, null));
                                continue;
                            }
                        }

                        org.eclipse.jgit.lib.ObjectReader diffProvider = cr.getObjectReader();
                        // Only the first parent is diffed; a commit without parents is diffed
                        // against null.
                        CommitId firstParent = commitInfo.getParentCount() > 0 ? (CommitId)parentHashes.getFirst() : null;
                        byte[] diff = Annotator.createDiff(commit, firstParent, commitDiffLimit, null, diffProvider);
                        // A null diff means getDiffLimit was exceeded. The placeholder text is
                        // stored as the generated message, so the entry counts as finished.
                        if (diff == null) {
                            log.info("Compose: Commit " + commitInfo + ": diff too large (limit=" + commitDiffLimit + ")");
                            synchronized (stateLock) {
                                pendingCommits.put(commit, new PendingCommit(cacheKey, originalMessage, "<diff too large>", null, null));
                            }
                        } else {
                            // Text after a leading '<' in the stripped message becomes user input
                            // for the model; otherwise the input is empty, as stripMarker returns
                            // "".
                            String userInput = stripMarker(strippedMessage);
                            // The callback updates this commit's pendingCommits entry when the
                            // composer reports output, errors and completion.
                            MessageComposer composer = new MessageComposer(repoState, userInput, new String(diff, StandardCharsets.UTF_8), commitMessagePrompt, apiKeyProvider, this.context, new ComposeCallback(this, commit));
                            log.info("Compose: Starting commit message generation for " + commit.getHash() + " with current message '" + originalMessage + "'");
                            synchronized (stateLock) {
                                // An entry holding a composer marks the commit as in progress
                                // until onFinished clears it.
                                pendingCommits.put(commit, new PendingCommit(cacheKey, originalMessage, null, null, composer));
                            }

                            composers.add(composer);
                        }
                    }
                }
            } catch (GitException ex) {
                // Git failures are rethrown as IOException, which the IoRunnable body is allowed
                // to throw.
                throw new IOException(ex);
            }

            if (!composers.isEmpty()) {
                this.context.showProgress(true, StatusMessage.of("Rewording " + composers.size() + " commits"), this);

                try {
                    List threads = new ArrayList();
                    Iterator iterator = composers.iterator();

                    while(iterator.hasNext()) {
                        MessageComposer composer = (MessageComposer)iterator.next();
                        // Each composer runs on its own virtual thread, so all marked commits are
                        // generated concurrently.
                        threads.add(Thread.ofVirtual().start(composer));
                    }

                    iterator = threads.iterator();

                    while(iterator.hasNext()) {
                        Thread thread = (Thread)iterator.next();

                        try {
                            // Joins one thread at a time, each for up to 60 s, so several stuck
                            // threads add up, for example about 180 s for three. A thread still
                            // running afterwards keeps its composer entry.
                            thread.join(60000L);
                        } catch (InterruptedException ex) {
                            throw new IOException(ex);
                        }
                    }
                } finally {
                    // Progress is hidden even when a join is interrupted or an exception escapes.
                    this.context.showProgress(false, null, this);
                }
            }

            // Runs even when no composer was started, so cached or placeholder messages are still
            // applied.
            updateCompletedCommits(state, rootIndex);
        }, true);
    }

    /**
     * Must be called on the UI thread. A non-forced action is dropped while the queue is busy; a
     * forced one is always enqueued, wrapped in a ReworderTask.
     */
    private void scheduleRefresh(@NotNull IoRunnable refreshAction, boolean force) {
        UiThread.assertCurrent();
        if (!this.threadScheduler.isBusy() || force) {
            this.threadScheduler.enqueue(new ReworderTask(this, refreshAction));
        }
    }

    /**
     * Runs only in the background. Messages are applied only when no commit is still composing and
     * HEAD plus the tracked-branch commit match the latest known state; otherwise it returns and
     * leaves the work for a later call.
     */
    private void updateCompletedCommits(@NotNull ReworderState state, int rootIndex) throws IOException {
        UiThread.assertBackground();
        synchronized (stateLock) {
            int currentRootIndex = this.rootIndex.get();
            // A root change since scheduling makes every pending entry obsolete.
            if (rootIndex != currentRootIndex) {
                log.warn("Disposing obsolete pending commits (expected root index=" + rootIndex + ", actual root index=" + currentRootIndex + ")");
                pendingCommits.clear();
            }

            if (pendingCommits.isEmpty()) {
                return;
            }
        }

        RepositoryState repoState = state.getRepositoryState();
        CommitId curHead = repoState.getHead();
        CommitId curParent = findParentCommit(repoState);
        ReworderState current = this.currentState;
        CommitId oldHead = current != null ? current.getRepositoryState().getHead() : null;
        CommitId oldParent = current != null ? findParentCommit(current.getRepositoryState()) : null;
        // Compares the state this task started with against currentState. A newer HEAD or a moved
        // upstream means the branch list is stale, so nothing is rewritten.
        if (Objects.equals(curHead, oldHead) && Objects.equals(curParent, oldParent)) {
            if (repoState.getState() != RepositoryStateKind.NORMAL) {
                log.debug("Checking for completed commits: non-standard state");
                return;
            }

            List branchCommits = collectList(state.getBranchCommits());
            Map modifications = new HashMap();
            Set notPresent = new HashSet();
            MarkerReplacer markerReplacer = MarkerReplacer.getInstance();
            synchronized (stateLock) {
                // Drops entries for commits no longer in the branch commit list.
                pendingCommits.keySet().retainAll(branchCommits);
                for (CommitId commit : (Set<CommitId>) pendingCommits.keySet()) {
                    PendingCommit data = (PendingCommit) pendingCommits.get(commit);
                    // A still-running composer, or missing data, holds back the whole rewrite
                    // further down.
                    if (data == null || data.composer != null) {
                        notPresent.add(commit);
                    } else if (data.error != null) {
                        // The first error found aborts the update through the task's exception
                        // path.
                        throw new IOException(data.error);
                    } else if (data.generatedMessage != null) {
                        String strippedMessage = markerReplacer.replace(data.originalMessage, "");
                        String aiOutput;
                        // If the text left after removing the marker starts with '<', that text
                        // was the model input, and the generated message becomes the entire new
                        // message. Otherwise the marker inside the original message is replaced
                        // with the generated text.
                        if (strippedMessage != null && strippedMessage.startsWith("<")) {
                            aiOutput = data.generatedMessage;
                        } else {
                            aiOutput = Asserts.notNull(markerReplacer.replace(data.originalMessage, data.generatedMessage));
                        }

                        // Replacing a second time checks whether the result still contains a
                        // marker. Only a null result is accepted, so output that would trigger
                        // rewording again is skipped with a warning.
                        String replacedAgain = markerReplacer.replace(aiOutput, data.generatedMessage);
                        if (replacedAgain == null) {
                            modifications.put(commit, aiOutput);
                        } else {
                            log.warn("AI replacement loops for commit " + commit + " with message '" + data.originalMessage + "'");
                        }
                    }
                }
            }

            // No finished messages means no rewrite, and the status display is cleared.
            if (modifications.isEmpty()) {
                log.debug("Checking for completed commits: None");
                this.context.showStatus(null, this);
                return;
            }

            // The rewrite waits until every pending commit has finished, so all messages are
            // rewritten in one pass.
            if (notPresent.size() > 0) {
                List waitingForCommits = notPresent.stream().sorted().toList();
                log.debug("Checking for completed commits: Not yet present: " + waitingForCommits);
                return;
            }

            try (RepositoryAccess cr = context.openRepository(repoState)) {
                Repository repo = cr.getRepository();
                CommitId repoHead = repo.readHead();
                CommitId stateHead = repoState.getHead();
                // HEAD is re-read from the repository; if it changed since the state was captured,
                // the rewrite is postponed to a later check.
                if (!Objects.equals(repoHead, stateHead)) {
                    log.warn("Checking for completed commits: Postponing commit message update due to concurrent head change: expected=" + stateHead + ", actual=" + repoHead);
                    return;
                }

                RepositoryStateKind nonStandard = repo.getOngoingOperation();
                if (nonStandard != null) {
                    log.warn("Checking for completed commits: Postponing commit message update due to non-standard repo state (" + nonStandard.name() + ")");
                    return;
                }

                log.info("Checking for completed commits: Updating commit messages");
                (new CommitMessageRewriter(cr)).rewrite(modifications, RewriteMode.DEFAULT);
                // Reloaded so that getHead reports the HEAD produced by the rewrite.
                repo.reload();
                log.info("Checking for completed commits: Commit messages updated at new HEAD " + repo.getHead());
            } catch (GitException ex) {
                throw new IOException(ex);
            }

            // All pending entries are consumed by the rewrite.
            synchronized (stateLock) {
                pendingCommits.clear();
            }

            context.showStatus(null, this);
            // The refresh runs on the UI thread, and this task waits for it to finish.
            UiThread.syncExec(() -> {
                refresher.refresh(repoState);
            }, this.context.getDisplay());
        } else {
            log.debug("Checking for completed commits: WT state changed");
        }

    }

    // Returns the text following a leading '<', or an empty string if there is none
    private static @NotNull String stripMarker(@NotNull String strippedMessage) {
        // For example, "<fix typo" gives "fix typo", while "fix typo" gives "".
        if (strippedMessage.startsWith("<")) {
            return strippedMessage.substring(1);
        }

        return "";
    }

    /**
     * Drops every line starting with '#' and trims the result, so "Fix bug\n# note\n" becomes "Fix
     * bug". Lines are split on '\n' only, so a trailing '\r' stays on its line.
     */
    static String stripComments(@NotNull String message) {
        StringBuilder sb = new StringBuilder();
        String[] lines = message.split("\n");

        for(int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (!line.startsWith("#")) {
                sb.append(line).append("\n");
            }
        }

        return sb.toString().trim();
    }

    /**
     * Resolves the tracked branch to a commit, or null when none is configured;
     * updateCompletedCommits uses it to notice that the upstream moved.
     */
    private static @Nullable CommitId findParentCommit(@NotNull RepositoryState state) {
        Config remoteBranch = state.getTrackedBranch();
        return remoteBranch == null ? null : state.getRefs().resolve(remoteBranch);
    }

    /**
     * Wraps GitException in IOException so that code inside IoRunnable tasks can propagate it.
     */
    private static List collectList(CommitSource source) throws IOException {
        try {
            return source.query(new CommitListCollector());
        } catch (GitException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Expects a ReworderState or null, since the state is cast before being passed on.
     */
    @Override
    public void stateChanged(@Nullable AiFeatureState state, @Nullable ApiKeyProvider apiKeyProvider, @NotNull KeyCollector keys, @NotNull String keyPrefix) {
        initiate((ReworderState) state, apiKeyProvider, keys, keyPrefix);
    }
}
