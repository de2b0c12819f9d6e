/*
 * Generates notes for commits with an AI annotator and writes them into notes refs, either in the
 * background when HEAD or a notes ref moves, or interactively for commits the user selected.
 * initiate (UI thread) and the actions built by createAnnotationTasks both post jobs onto a single
 * TaskQueue. A job diffs each commit, reuses an existing note when the diff hash or commit
 * essentials match, and otherwise creates an AnnotationRunnable through prepareAnnotation.
 * runAnnotations registers those runnables in pendingNotes, runs each on a virtual thread, writes
 * the results with addNote and asks the refresher to reload. pendingNotes is shared between queued
 * jobs and worker threads and is only touched while holding lock.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Annotator for RepoState snapshots; instances are obtained through create so that registration
 * with the context happens after construction.
 */
public class CommitAnnotator implements Annotator<RepoState> {

	static final Logger LOG = Logs.get("norterex.ai.commitAnnotator");

	@NotNull
	final LogRefresher refresher;
	@NotNull
	private final TaskQueue queue;
	@NotNull
	final AnnotatorContext context;

	/**
	 * Monitor for pendingNotes; every read and write of that map in this class happens inside
	 * synchronized (lock).
	 */
	private final Object lock = new Object();
	/**
	 * Keyed by Pair(annotation id, commit id); a duplicate commit with equal essentials is mapped
	 * to the runnable already pending for another commit, so both keys share one model call.
	 */
	private final Map<Pair, AnnotationRunnable> pendingNotes = new HashMap<>();
	/**
	 * Notes loaded from the configured notes refs, queried by commit, by diff hash and by commit
	 * essentials during background runs.
	 */
	final NoteStore noteStore = new NoteStore();
	/**
	 * Latest state passed to initiate; stays null until then, and addDropAllNotesItem offers
	 * nothing while it is null.
	 */
	@Nullable
	RepoState repoState;

	public static CommitAnnotator create(@NotNull LogRefresher refresher, @NotNull AnnotatorContext context) {
		CommitAnnotator instance = new CommitAnnotator(refresher, context);
		context.register(instance);
		return instance;
	}

	private CommitAnnotator(@NotNull LogRefresher refresher, @NotNull AnnotatorContext context) {
		this.refresher = refresher;
		// Jobs are serialized on this queue, which runs them on the context's executor.
		this.queue = new TaskQueue(context.getExecutor());
		this.context = context;
	}

	/**
	 * Must run on the UI thread; the new state is stored before any early return, so the next call
	 * compares against it even when this call did nothing.
	 */
	@Override
	public void initiate(@Nullable RepoState repoState, @Nullable ApiKeyProvider apiKeyProvider, @NotNull ActionRegistry actions, @NotNull String prefix) {
		UiThread.assertCurrent();

		RepoState oldRepoState = this.repoState;
		this.repoState = repoState;
		if (repoState == null) {
			LOG.debug("Initiate: repoState == null || apiKeyProvider == null");
			return;
		}

		// annotateInBackground() requires a non-null key provider.
		Asserts.notNull(apiKeyProvider);

		List<AnnotationConfig> annotations = repoState.getAnnotationModel().getAnnotations();
		if (annotations.isEmpty()) {
			LOG.debug("Initiate: no annotations");
			return;
		}

		CommitId headCommit = repoState.getSnapshot().getHead();
		RefsSnapshot notes = repoState.getSnapshot().getRefs();
		CommitId oldHeadCommit = Nullables.map(oldRepoState, r -> r.getSnapshot().getHead());
		RefsSnapshot oldNotes = Nullables.map(oldRepoState, r -> r.getSnapshot().getRefs());
		// With no previous state oldHeadCommit is null, so any non-null HEAD starts a run;
		// otherwise a run starts when HEAD changed or any configured notes ref now resolves to a
		// different revision.
		if (headCommit != null && (!Objects.equals(oldHeadCommit, headCommit) || !isNotesUnchanged(notes, oldNotes, annotations))) {
			LOG.debug("Initiate: Starting to compose message for HEAD commit " + headCommit);
			annotateInBackground(repoState, annotations, apiKeyProvider);
		} else {
			LOG.debug("Initiate: HEAD equal: " + headCommit);
		}
	}

	@Override
	public void addAnnotationActions(@NotNull ActionRegistry actions, @NotNull String prefix) {
		// A null state falls back to the empty configuration, so the action is registered only
		// when the current model has at least one annotation.
		if ((repoState != null ? repoState.getAnnotationModel() : AiConfiguration.EMPTY).getAnnotations().size() > 0) {
			actions.register(prefix + "commitAnnotation");
		}
	}

	@Override
	public void addDropAllNotesItem(@NotNull MenuGroup actionGroup) {
		if (repoState == null) return;

		actionGroup.add(new DropAllNotesAction(this, "Drop All Notes"));
	}

	/**
	 * Builds one action per configured annotation; nothing is offered when AI is missing, the
	 * context is already running, or the selection is empty or holds a null. With three commits
	 * selected, PAIR-scoped annotations are skipped and every other annotation gets an action for
	 * all three.
	 */
	public void createAnnotationTasks(@NotNull List<Commit> commits, @NotNull RepoState repoState, @NotNull Consumer<? super AnnotateCommitsAction> taskConsumer) {
		LogSnapshot logSnapshot = repoState.getSnapshot();
		AiConfiguration model = logSnapshot.getAnnotationModel();
		if (model.getAvailability() == AiAvailability.missing) return;

		if (context.isRunning()) return;

		if (commits.isEmpty() || commits.stream().anyMatch(c -> c == null)) return;

		for (AnnotationConfig annotation : model.getAnnotations()) {
			// Each action gets its own log context.
			LogContext logContext = context.createLogContext(repoState);
			boolean interactive = annotation.getMode() == AnnotationMode.INTERACTIVE;
			boolean pair = annotation.getScope() == DiffMode.PAIR;
			if (pair && commits.size() != 2) continue;
			taskConsumer.accept(new AnnotateCommitsAction(this, annotation.getName(), annotation, interactive, commits, pair, logContext, repoState, logSnapshot));
		}
	}

	/**
	 * Runs on the queue with runNext set, so it is never dropped. PAIR scope diffs one resolved
	 * pair; otherwise each commit is diffed against its first parent. Passing interactive=true
	 * makes prepareAnnotation ignore notes with the same diff hash and makes runAnnotations
	 * overwrite existing notes.
	 */
	void annotateInteractive(@NotNull AnnotationConfig annotation, @NotNull List<Commit> commits, @NotNull LogContext logContext, @NotNull RepoState repoState) {
		if (!hasNotesConfig(annotation)) {
			showWarning("sgAiCommitAnnotatorBackgroundModeNotAvailable", "'" + annotation.getName() + "' cannot run in background mode.",
					"The current configuration entry lacks the required Notes settings, so the annotator cannot run in the background.\n\nAdd Notes-related keys as described in the [https://docs.vendor.example/Latest/Manual/Integrations/AI#ai-commit-annotation documentation], then try again.", context.getDialogOwner());
			return;
		}

		boolean pair = annotation.getScope() == DiffMode.PAIR;
		// The snapshot is captured on the UI thread so the whole job, including the final refresh,
		// works against one consistent state.
		LogSnapshot old = repoState.getSnapshot();
		postToQueue(() -> {
			List<AnnotationRunnable> createdRunnables = new ArrayList<>();
			boolean refreshRequired = false;
			try (RepositoryAccess wrapper = context.openAccess(old)) {
				CommitCache cacheCommit = wrapper.getRepository().getCommitCache();
				if (pair) {
					Pair diffPair = resolveDiffPair(commits, cacheCommit, annotation.getName(), context.getDialogOwner());
					// The user cancelled the direction dialog, so nothing is annotated.
					if (diffPair == null) return;

					refreshRequired |= prepareAnnotation(old, (Commit) diffPair.first, (CommitId) diffPair.second, annotation, repoState, logContext, wrapper, createdRunnables, true);
				} else {
					for (Commit commit : commits) {
						refreshRequired |= prepareAnnotation(old, commit, getFirstCommit(commit), annotation, repoState, logContext, wrapper, createdRunnables, true);
					}
				}
			} catch (GitException e) {
				// Error display and refresh are handed to the UI thread because this code runs on
				// the queue.
				UiThread.invokeLater(() -> {
					showError(e.getMessage(), context.getDialogOwner());
					refresher.refresh(old);
				}, context.getUiContext());
				return;
			}

			// Only set when a note was written directly, for example the placeholder note for a
			// diff over the size limit.
			if (refreshRequired) UiThread.invokeLater(() -> {
				refresher.refresh(old);
			}, context.getUiContext());

			if (createdRunnables.size() > 0) {
				runAnnotations(old, repoState.getRefLookup(), createdRunnables, true);
			}
		}, true);
	}

	private boolean hasNotesConfig(@NotNull AnnotationConfig annotation) {
		return annotation.getNotesRef() != null && annotation.getNoteTitle() != null;
	}

	/**
	 * Background pass: a first step under lock picks applicable annotations and candidate commits,
	 * a second step without the lock loads notes and reuses what it can, and the rest goes to
	 * runAnnotations as non-interactive runnables.
	 */
	private void annotateInBackground(@NotNull RepoState repoState, @NotNull List<AnnotationConfig> annotations, @NotNull ApiKeyProvider apiKeyProvider) {
		postToQueue(() -> {
			LogSnapshot old = repoState.getSnapshot();
			RefLookup refLookup = repoState.getRefLookup();
			// Candidate commits come from ReachableCommitsQuery over the currently visible commit
			// ids.
			List<CommitId> allCommits = collectReachableCommits(refLookup, repoState.getVisibleCommitIds());
			// Insertion order follows allCommits and repeated ids collapse; the set is shared by
			// all annotations, so runAnnotations checks pending keys again per annotation.
			SequencedSet<CommitId> uncachedCommits = new LinkedHashSet<>();
			List<AnnotationConfig> applicableAnnotations = new ArrayList<>();
			synchronized (lock) {
				for (AnnotationConfig annotation : annotations) {
					// Only background annotations that have both a notes ref and a title take
					// part; misconfigured ones are logged and skipped.
					if (!annotation.isBackground()) continue;
					if (!hasNotesConfig(annotation)) {
						LOG.warn("Background annotation for '" + annotation.getId() + "' is not applicable.");
						continue;
					}
					applicableAnnotations.add(annotation);

					for (CommitId commit : allCommits) {
						Pair key = new Pair(annotation.getId(), commit);
						AnnotationRunnable pending = pendingNotes.get(key);
						if (pending != null) {
							LOG.debug("Annotate: " + annotation.getId() + ": Commit " + commit + ": pending");
							continue;
						}
						uncachedCommits.add(commit);
					}
				}
			}

			List<AnnotationRunnable> createdRunnables = new ArrayList<>();
			boolean refreshRequired = false;
			try (RepositoryAccess wrapper = context.openAccess(old)) {
				CommitCache cacheCommit = wrapper.getRepository().getCommitCache();
				// Notes must be loaded before the getNote, findByEssentials and findByDiffHash
				// lookups below.
				noteStore.loadNotes(applicableAnnotations, cacheCommit);

				// Caches loaded commits so each commit is read once even when several annotations
				// inspect it.
				Map<CommitId, Commit> commitCache = new HashMap<>();
				for (AnnotationConfig annotation : applicableAnnotations) {
					String log = "Annotate: " + annotation.getId() + ": ";
					for (CommitId commitId : uncachedCommits) {
						Pair key = new Pair(annotation.getId(), commitId);

						Commit commit = commitCache.get(commitId);
						if (commit == null) {
							commit = wrapper.getRepository().loadCommit(commitId);
							commitCache.put(commitId, commit);
						}

						String message = commit.getMessage().trim();
						Pattern commitPattern = annotation.getMatchCommitMessageRegex();
						// matches() requires the regex to cover the whole trimmed message, not
						// just a part of it.
						if (commitPattern != null && !commitPattern.matcher(message).matches()) {
							LOG.debug(log + "Commit " + commitId + ": message does not match");
							continue;
						}

						StoredNote existingNote = noteStore.getNote(annotation, commitId);
						if (existingNote != null) {
							LOG.debug(log + "Commit " + commitId + ": note already present");
							continue;
						}
						// Another commit with equal essentials that already has a note carrying a
						// diff-hash property lends its body without a model call; a similar note
						// without that property falls through to the normal path.
						CommitEssentials commitKey = NoteStore.essentialsOf(commitId, cacheCommit, annotation);
						StoredNote similarNote = noteStore.findByEssentials(annotation, commitKey);
						if (similarNote != null) {
							NoteText note = NoteText.parse(similarNote.getText());
							String diffHash = note.getProperty("diff-hash");
							if (diffHash != null) {
								String newMessage = note.getBody();
								LOG.info(log + "Commit " + commitId + ": add similar note '" + TextUtil.substring(newMessage, 0, 32) + "...'");
								refreshRequired |= addNote(commitId, annotation, describeCommitRange(commit.getId(), null, annotation), newMessage, diffHash, false, false, refLookup, wrapper, log);
								continue;
							}
						}
						// Under the lock, a pending runnable for the same annotation with equal
						// essentials is reused by aliasing this key to it.
						boolean dup = false;
						synchronized (lock) {
							for (Pair pendingKey : pendingNotes.keySet()) {
								if (pendingKey.first.equals(key.first)) {
									AnnotationRunnable pending = pendingNotes.get(pendingKey);
									if (pending.essentials.equals(commitKey)) {
										LOG.debug(log + "Commit " + commitId + ": registering duplicate essentialsHash for " + commitId + " as duplicate of " + pendingKey.second);
										pendingNotes.put(key, pending);
										dup = true;
										break;
									}
								}
							}
						}

						if (dup) continue;

						refreshRequired |= prepareAnnotation(old, commit, getFirstCommit(commit), annotation, repoState, apiKeyProvider, wrapper, createdRunnables, false);
					}
				}
			} catch (GitException e) {
				// Wrapped because the queued job may only throw IOException.
				throw new IOException(e);
			}

			if (refreshRequired) UiThread.invokeLater(() -> {
				refresher.refresh(old);
			}, context.getUiContext());

			runAnnotations(old, refLookup, createdRunnables, false);
		}, true);
	}

	/**
	 * Returns true only when a note was written right away. The diff runs from oldCommit (a
	 * parent, a pair base, or null for a root commit) to commit and is capped at diffSizeLimit; a
	 * null diff means it was too large and yields a plain placeholder note with an empty hash.
	 * Otherwise, outside interactive mode, a note with the same diff hash is copied; if neither
	 * applies, a runnable is queued and false is returned.
	 */
	private boolean prepareAnnotation(@NotNull RepositoryState old, @NotNull Commit commit, @Nullable CommitId oldCommit, @NotNull AnnotationConfig annotation, @NotNull RepoState state, @NotNull ApiKeyProvider apiKeyProvider, @NotNull RepositoryAccess wrapper, @NotNull List<AnnotationRunnable> createdRunnables, boolean interactive) throws GitException {
		RefLookup refLookup = state.getRefLookup();
		CommitCache cacheCommit = wrapper.getRepository().getCommitCache();
		String log = "Annotate: " + annotation.getId() + ": ";
		CommitId realID = commit.getId();
		String message = commit.getMessage().trim();
		CommitEssentials commitKey = NoteStore.essentialsOf(realID, cacheCommit, annotation);
		Pair key = new Pair(annotation.getId(), realID);
		int diffSizeLimit = annotation.getDiffSizeLimit();

		byte[] diffBytes = Annotator.createDiff(realID, oldCommit, diffSizeLimit, annotation.getDiffOptions(), wrapper.getObjectReader());
		String commitRange = describeCommitRange(commit.getId(), oldCommit, annotation);
		if (diffBytes == null) {
			LOG.info(log + "Commit " + commit + ": diff too large (limit=" + diffSizeLimit + ")");
			return addNote(realID, annotation, commitRange, "<diff too large>", "", interactive, true, refLookup, wrapper, log);
		}

		// Hunk headers such as "@@ -10,3 +12,4 @@" are dropped before hashing, so the same change
		// at shifted line numbers yields the same diff hash.
		String diff = stripHunkHeaders(new String(diffBytes, StandardCharsets.UTF_8));
		String diffHash = sha256Hex(diff);
		StoredNote existingNote = noteStore.findByDiffHash(annotation, diffHash);
		if (existingNote != null && !interactive) {
			NoteText note = NoteText.parse(existingNote.getText());
			String newMessage = note.getBody();
			LOG.info(log + "Commit " + realID + ": add new note '" + TextUtil.substring(newMessage, 0, 32) + "...'");
			return addNote(realID, annotation, commitRange, newMessage, diffHash, false, false, refLookup, wrapper, log);
		}

		createdRunnables.add(new AnnotationRunnable(old, key, commitKey, message, diff, diffHash, oldCommit, annotation, apiKeyProvider, context, log + "Commit " + realID + ": "));
		return false;
	}

	/**
	 * Phase one registers runnables under the lock, phase two runs them on virtual threads, and
	 * phase three writes the results. A runnable is skipped when its key is already pending or,
	 * outside interactive mode, when the notes index already has a note for that commit.
	 */
	private void runAnnotations(@NotNull LogSnapshot old, @NotNull RefLookup refLookup, @NotNull List<AnnotationRunnable> createdRunnables, boolean interactive) throws IOException {
		List<AnnotationRunnable> registeredRunnables = new ArrayList<>();
		int timeoutMs = 0;
		try (RepositoryAccess cacheAccess = context.openAccess(old)) {
			synchronized (lock) {
				Repository repository = cacheAccess.getRepository();
				AiConfiguration notesModel = old.getAnnotationModel();
				HashSet<String> notesRefs = new HashSet<>(notesModel.getNotesRefs());
				// Built over every notes ref of the snapshot's model, not just the ones used by
				// these runnables.
				NotesIndex notesCache = NotesIndex.create(repository.getCommitCache(), notesRefs);

				for (AnnotationRunnable runnable : createdRunnables) {
					Pair key = runnable.key;
					if (pendingNotes.containsKey(key)) continue;

					if (notesCache.hasNote(Asserts.notNull(runnable.annotation.getNotesRef()), (CommitId) key.second) && !interactive) {
						LOG.debug(runnable.logPrefix + "Skipping runnable for " + ((CommitId) key.second).toHexString() + " as there exists a note already.");
						continue;
					}

					String newMessage = runnable.message;
					LOG.info(runnable.logPrefix + "Scheduling runnable for " + ((CommitId) key.second).toHexString() + " with current message '" + newMessage + "'.");
					registeredRunnables.add(runnable);
					pendingNotes.put(key, runnable);
					// The join timeout is the largest timeout of the registered annotations; for
					// timeouts of 30000 and 60000 every join waits up to 60000 ms.
					timeoutMs = Math.max(timeoutMs, runnable.annotation.getTimeoutMs());
				}
			}
		} catch (GitException e) {
			throw new IOException(e);
		}

		if (registeredRunnables.isEmpty()) return;

		context.setProgress(true, annotatingMessage(registeredRunnables.size()), this);
		try {
			List<Thread> threads = new ArrayList<>();
			// Concurrent set because worker threads add to it; with 5 registered runnables and 2
			// finished, progress shows 3 remaining.
			Set<AnnotationRunnable> uiUpdates = ConcurrentHashMap.newKeySet();
			for (AnnotationRunnable runnable : registeredRunnables) {
				threads.add(Thread.ofVirtual().start(() -> {
					try {
						runnable.run();
					} finally {
						uiUpdates.add(runnable);
						context.setProgress(null, annotatingMessage(registeredRunnables.size() - uiUpdates.size()), this);
					}
				}));
			}

			for (Thread t : threads) {
				try {
					// Threads are joined one after another, each for up to timeoutMs; a timeout of
					// 0 makes join wait without limit.
					t.join(timeoutMs);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			// Threads still running are only logged, not interrupted.
			for (Thread t : threads) {
				if (t.isAlive()) {
					LOG.warn("Thread '" + t + "' has timed out");
				}
			}

			context.setProgress(null, Messages.localize("Assigning notes"), this);
			List<RepositoryOperation> actions = new ArrayList<>();
			boolean refreshRequired;
			synchronized (lock) {
				for (AnnotationRunnable runnable : registeredRunnables) {
					String newMessage = runnable.result.message;
					Pair key = runnable.key;
					// The key is removed before the null-message check, so a failed runnable also
					// releases it; if the map now holds a different runnable for the key, this
					// result is discarded.
					if (pendingNotes.remove(key) != runnable) {
						LOG.info(runnable.logPrefix + "Dropping results, as Runnable isn't actual anymore");
						continue;
					}
					if (newMessage == null) {
						LOG.warn(runnable.logPrefix + "No message has been generated");
						continue;
					}
					// Writes are deferred into operations so they run after the lock is released,
					// through a newly opened access.
					actions.add(repoAccess -> {
						LOG.info(runnable.logPrefix + "Add new note '" + TextUtil.substring(newMessage, 0, 32) + "...'");
						String range = describeCommitRange((CommitId) key.second, runnable.oldCommit, runnable.annotation);
						return addNote((CommitId) key.second, runnable.annotation, range, newMessage, runnable.diffHash, true, false, refLookup, repoAccess, "Annotate: ");
					});
				}

				LOG.info("Annotate: : " + pendingNotes.size() + " pending annotations remain");
				refreshRequired = false;
			}

			try (RepositoryAccess cacheAccess = context.openAccess(old)) {
				for (RepositoryOperation action : actions) {
					refreshRequired |= action.apply(cacheAccess);
				}
			} catch (GitException e) {
				throw new IOException(e);
			}

			if (refreshRequired) UiThread.invokeLater(() -> {
				refresher.refresh(old);
			}, context.getUiContext());
		} finally {
			for (AnnotationRunnable runnable : registeredRunnables) {
				String message = runnable.result.error;
				if (message != null) {
					context.reportError(message, this);
					break;
				}
			}
			context.setProgress(false, null, this);
		}

		synchronized (lock) {
			LOG.info("Processed " + registeredRunnables.size() + " runnables, " + pendingNotes.size() + " runnables still pending.");
		}
	}

	/**
	 * Must be called on the UI thread; with runNext false a job is dropped while the queue is
	 * busy.
	 */
	private void postToQueue(@NotNull IoRunnable job, boolean runNext) {
		UiThread.assertCurrent();
		if (queue.isBusy() && !runNext) return;
		queue.enqueue(new QueuedAnnotatorJob(this, job));
	}

	/**
	 * Writes nothing and returns false unless some ref target still reaches the commit. The note
	 * gets commitRange as its title, plain format when resolveNoteRegex matches the whole body or
	 * the format is forced and structured format otherwise, and a diff-hash property that later
	 * runs match on. Returns true after the write.
	 */
	private boolean addNote(@NotNull CommitId commit, @NotNull AnnotationConfig annotation, @NotNull String commitRange, @NotNull String message, @NotNull String essentialsHash, boolean overwrite, boolean forceSimpleFormat, @NotNull RefLookup lookup, @NotNull RepositoryAccess wrapper, @NotNull String log) throws GitException {
		Boolean reachable = lookup.query(refStore -> {
			ReachabilityWalk walk = refStore.createReachabilityWalk();
			refStore.getRefs().getTargets().forEach(walk::addStart);
			walk.setTarget(commit);
			return walk.isReachable();
		});
		// A null query result counts as unreachable.
		if (!Boolean.TRUE.equals(reachable)) {
			LOG.warn(log + "Commit " + commit + " is not reachable from any refs anymore.");
			return false;
		}

		NotesWriter store = wrapper.getNotesWriter();
		NoteText note = NoteText.of(message);
		note = note.withTitle(commitRange);
		Pattern resolveNoteRegex = annotation.getResolveNoteRegex();
		NoteText formatted;
		if (resolveNoteRegex != null && resolveNoteRegex.matcher(note.getBody()).matches() || forceSimpleFormat) {
			formatted = NoteFormats.toPlain(note).toNote(false);
		} else {
			formatted = NoteFormats.toStructured(note);
		}
		formatted = formatted.withHeader(false);
		formatted = formatted.withProperty("diff-hash", essentialsHash);
		message = formatted.format();
		store.writeNote(Asserts.notNull(annotation.getNotesRef()), commit, message, overwrite, NoteWriteMode.DEFAULT);

		return true;
	}

	/**
	 * Background mode needs a notes ref, and non-background annotations may not use either regex;
	 * a violation shows a warning and returns false.
	 */
	static boolean validateConfig(@NotNull AnnotationConfig annotation, @NotNull UiContext owner) {
		try {
			if (annotation.getMode() == AnnotationMode.BACKGROUND && annotation.getNotesRef() == null) {
				throw new ConfigException("For mode '" + AnnotationMode.BACKGROUND.getValue() + "', 'notesRef' must be configured.");
			}
			if (!annotation.isBackground()) {
				if (annotation.getMatchCommitMessageRegex() != null) {
					throw new ConfigException("Mode '" + AnnotationMode.INTERACTIVE.getValue() + "' can't be combined with 'matchCommitMessageRegex'.");
				}
				if (annotation.getResolveNoteRegex() != null) {
					throw new ConfigException("Mode '" + AnnotationMode.INTERACTIVE.getValue() + "' can't be combined with 'resolveNoteRegex'.");
				}
			}
			return true;
		} catch (ConfigException e) {
			showWarning("sgAiCommitAnnotatorInvalidConfiguration", "Commit annotation configuration '" + annotation.getName() + "' is invalid.", e.getMessage() + "\n\nFor details, refer to the [https://docs.vendor.example/Latest/Manual/Integrations/AI#ai-commit-annotation documentation].", owner);
			return false;
		}
	}

	private static void showError(@NotNull String message, @NotNull UiContext owner) {
		MessageDialogs.showError("sgAiCommitAnnotatorError", "Annotate Commits",
				"Failed to annotate selected commits.", message,
				false, owner, new DialogOption[] { DialogOption.dialogFutherInformation });
	}

	@NotNull
	private static String describeCommitRange(@NotNull CommitId commit, @Nullable CommitId oldCommit, @NotNull AnnotationConfig annotation) {
		String title = Asserts.notNull(annotation.getNoteTitle());
		if (annotation.getScope() != DiffMode.PAIR) {
			return title;
		}

		return title + " (" + CommitIds.abbreviate(Asserts.notNull(oldCommit)) + "..." + CommitIds.abbreviate(commit) + ")";
	}

	@Nullable
	private static CommitId getFirstCommit(Commit commit) {
		List<CommitId> parentIds = commit.getParentIds();
		return commit.getParentCount() > 0 ? parentIds.getFirst() : null;
	}

	@Nullable
	private static Pair resolveDiffPair(@NotNull List<Commit> commits, @NotNull CommitCache cacheCommit, @NotNull String title, @NotNull UiContext owner) throws GitException {
		if (commits.size() == 1) {
			Commit logCommit = cacheCommit.getCommit(commits.getFirst().getId());
			return new Pair(logCommit, getFirstCommit(logCommit));
		} else if (commits.size() == 2) {
			Commit c1 = cacheCommit.getCommit(commits.getFirst().getId());
			Commit c2 = cacheCommit.getCommit(commits.get(1).getId());

			CommitNode ancestor = new CommitNode(c1.getId());
			CommitNode descendant = new CommitNode(c2.getId());
			if (CommitGraph.isAncestor(ancestor, descendant, cacheCommit, Progress.NONE)) {
				return new Pair(c1, c2.getId());
			} else if (CommitGraph.isAncestor(descendant, ancestor, cacheCommit, Progress.NONE)) {
				return new Pair(c2, c1.getId());
			}

			// A missing commit date counts as 0; with c1 at 10:00 and c2 at 09:00, c1 is newer,
			// and equal timestamps fall back to comparing ids.
			Date c1CommitDate = c1.getCommitDate();
			Date c2CommitDate = c2.getCommitDate();
			long c1Timestamp = c1CommitDate != null ? c1CommitDate.getTime() : 0;
			long c2Timestamp = c2CommitDate != null ? c2CommitDate.getTime() : 0;
			Commit newer;
			Commit older;
			if (c1Timestamp > c2Timestamp) {
				newer = c1;
				older = c2;
			} else if (c1Timestamp < c2Timestamp) {
				newer = c2;
				older = c1;
			} else if (c1.getId().compareWith(c2.getId()) <= 0) {
				newer = c1;
				older = c2;
			} else {
				newer = c2;
				older = c1;
			}
			// The dialog opens with older and newer preselected and returns the base and target
			// the user chose.
			DiffDirectionDialog dialog = DialogRunner.showAndGetResult(() -> new DiffDirectionDialog(title, older, newer, owner));
			if (dialog == null) return null;
			return new Pair((Commit) dialog.target.value, ((Commit) dialog.base.value).getId());
		} else {
			throw new GitException("Can't diff " + commits.size() + " commits.");
		}
	}

	@NotNull
	private static String annotatingMessage(int runnablesCount) {
		return Messages.localize("Annotating " + runnablesCount + " commits");
	}

	/**
	 * No previous snapshot counts as changed; annotations without a notes ref are ignored, so an
	 * empty list counts as unchanged.
	 */
	private static boolean isNotesUnchanged(@NotNull RefsSnapshot notes, @Nullable RefsSnapshot oldNotes, @NotNull List<AnnotationConfig> annotations) {
		if (oldNotes == null) return false;
		for (AnnotationConfig annotation : annotations) {
			Config notesRef = annotation.getNotesRef();
			if (notesRef == null) continue;
			CommitId thisRevision = notes.resolve(NotesIndex.refNameOf(notesRef));
			CommitId oldRevision = oldNotes.resolve(NotesIndex.refNameOf(notesRef));
			if (!Objects.equals(thisRevision, oldRevision)) {
				return false;
			}
		}
		return true;
	}

	private static List<CommitId> collectReachableCommits(@NotNull RefLookup lookup, @NotNull Set<CommitId> allCommitIDs) throws IOException {
		// The query receives its own copy of the visible ids.
		Set<CommitId> reached = new HashSet<>(allCommitIDs);
		try {
			return lookup.query(new ReachableCommitsQuery(reached));
		} catch (GitException e) {
			throw new IOException(e);
		}
	}

	private static String stripHunkHeaders(@NotNull String diff) {
		// An empty diff is returned as is; trim also drops the trailing newline added by the loop.
		if (diff.isEmpty()) return diff;
		StringBuilder b = new StringBuilder();
		for (String s : diff.split("\n")) {
			if (s.startsWith("@@")) continue;
			b.append(s).append("\n");
		}
		return b.toString().trim();
	}

	private static String sha256Hex(@NotNull String diff) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return TextUtil.toHex(digest.digest(diff.getBytes(StandardCharsets.UTF_8)), false);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide SHA-256, so this branch is not expected
			// to run.
			throw new AssertionFailure(e);
		}
	}

	@Nullable
	private static String computeDiff(@NotNull CommitId commit, @Nullable CommitId oldCommit, @NotNull AnnotationConfig annotation, @NotNull RepositoryAccess wrapper) throws GitException {
		int diffSizeLimit = annotation.getDiffSizeLimit();
		byte[] diffBytes = Annotator.createDiff(commit, oldCommit, diffSizeLimit, annotation.getDiffOptions(), wrapper.getObjectReader());
		String log = "Annotate: " + annotation.getId() + ": ";
		if (diffBytes == null) {
			LOG.info(log + "Commit " + commit + ": diff too large (limit=" + diffSizeLimit + ")");
			return null;
		}
		return new String(diffBytes, StandardCharsets.UTF_8);
	}

	/**
	 * Posted asynchronously to the UI thread so queue jobs can call it; the key lets the user
	 * suppress the dialog later.
	 */
	private static void showWarning(@Nullable String dontAskAgainKey, @NotNull String title, @Nullable String details, @NotNull UiContext owner) {
		UiThread.invokeAsync(() -> {
			MessageDialog dlg = MessageDialog.create(dontAskAgainKey, "Annotate Commits", title, details, false, owner, true, new DialogOption[0]);
			dlg.addButton(new OkButton(), ButtonAction.CLOSE);
			dlg.open(OpenMode.DEFAULT);
		});
	}

}
