package norterex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.LlmStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommitAnnotatorTest
{
    /**
     * Template for one annotation section: the first %s is the entry name and the second is extra
     * settings after the shared llm and prompt lines; extras spanning several settings must put a
     * newline and tab between them, as setUp does.
     */
    private static final String ENTRY = "[norterex-ai-commit-annotation \"%s\"]\n\tllm = x\n\tprompt = Review\n\t%s\n";

    @TempDir
    Path dir;
    /**
     * Single thread, so tasks run in submission order and a no-op submitted last only finishes
     * after all earlier work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Log of host callbacks ("task", "refresh", "error ..." and registered action keys);
     * copy-on-write because callbacks may arrive on threads other than the test's while the test
     * reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Host host = new Host();
    private LlmStandIn standIn;
    private UiContext ui;
    private Repository repository;
    private Git git;
    private AiConfiguration config;
    private CommitAnnotator annotator;
    /**
     * Seconds added to the base timestamp, incremented per commit so each commit is strictly newer
     * than the one before; the pair test relies on this to order unrelated commits.
     */
    private int time;
    private String apiKey = "test";

    @BeforeEach
    void setUp() throws Exception
    {
        ui = SwtTestUtil.context();
        standIn = LlmStandIn.start(0);
        Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call().close();
        repository = new Repository(dir);
        git = Git.wrap(repository.getJGitRepository());
        // review and size run in background, and size also caps the diff at 10 and only takes
        // messages matching second.*. ask sets no mode, so it runs on demand, and explain diffs a
        // pair of commits under a custom title. bad pairs that default interactive mode with a
        // message regex, which the annotator rejects.
        Path file = Files.writeString(dir.resolve(".git/ai.gitconfig"),
                "[norterex-ai-llm \"x\"]\n\ttype = openai\n\turl = " + standIn.getBaseUri() + "v1/\n\tmodel = m\n"
                + ENTRY.formatted("review", "mode = background\n\tnotesRef = ai-review")
                + ENTRY.formatted("size", "mode = background\n\tnotesRef = ai-size\n\tmaxDiffSize = 10\n\tmatchCommitMessageRegex = second.*")
                + ENTRY.formatted("ask", "notesRef = ai-ask")
                + ENTRY.formatted("explain", "notesRef = ai-pair\n\tdiff = pair\n\tnotesTitle = Changes")
                + ENTRY.formatted("bad", "notesRef = ai-bad\n\tmatchCommitMessageRegex = x"));
        config = AiConfiguration.load(ConfigFile.load(null, file), () -> dir);
        annotator = CommitAnnotator.create(host, host);
    }

    @AfterEach
    void tearDown()
    {
        standIn.stop();
        executor.shutdown();
    }

    @Test
    void annotatesVisibleCommitsInBackground() throws Exception
    {
        CommitId a = commit("a.txt", "first");
        CommitId b = commit("b.txt", "second");
        initiate(state());
        // Two requests: review for a and b. Size matches only b's message, and b's diff exceeds
        // maxDiffSize 10, so it writes a placeholder without asking the LLM.
        assertEquals(2, standIn.getRequestCount());
        // Note layout: entry name, the LLM reply, a summary of files and line counts, and a diff
        // hash of 64 hex digits.
        assertLinesMatch("review\n\nUpdate a.txt\n\n1 file(s), +1 -0 lines\n\ndiff-hash: \\p{XDigit}{64}".lines(), note("ai-review", a).lines());
        assertTrue(note("ai-review", b).startsWith("review\n\nUpdate b.txt\n\n"));
        // The placeholder note carries an empty diff-hash.
        assertEquals("size\n\n<diff too large>\n\ndiff-hash: \n", note("ai-size", b));
        assertNull(note("ai-size", a));
        assertTrue(events.contains("refresh"));
        // Action keys are registered with the given prefix, so "commitAnnotation" is recorded as
        // "p.commitAnnotation".
        annotator.addAnnotationActions(host, "p.");
        assertTrue(events.contains("p.commitAnnotation"));

        // The refreshed state with the new notes finds nothing to do; the same state again starts nothing.
        State refreshed = state();
        initiate(refreshed);
        // Counts scheduled executor tasks so the repeated call can be shown to schedule none.
        int tasks = Collections.frequency(events, "task");
        initiate(refreshed);
        assertEquals(tasks, Collections.frequency(events, "task"));
        assertEquals(2, standIn.getRequestCount());

        // Only a new commit is annotated; its reworded copy reuses the note.
        CommitId c = commit("c.txt", "third");
        // Only c lacks a review note, and "third" does not match size's regex, so exactly one more
        // request is sent.
        initiate(state());
        assertEquals(3, standIn.getRequestCount());
        // Amending keeps the tree and changes only the message, so the reworded commit gets a note
        // identical to c's without a new request.
        CommitId reworded = CommitId.of(git.commit().setAmend(true).setMessage("third, reworded").call());
        initiate(state());
        assertEquals(3, standIn.getRequestCount());
        assertEquals(note("ai-review", c), note("ai-review", reworded));
        assertTrue(note("ai-review", c).startsWith("review\n\nUpdate c.txt\n\n"));
        assertEquals(List.of(), events.stream().filter(e -> e.startsWith("error")).toList());
    }

    @Test
    void annotatesSelectedCommitsAndPairs() throws Exception
    {
        CommitId a = commit("a.txt", "first");
        CommitId b = commit("b.txt", "second");
        // side branches from a, so a is its ancestor while b and side are unrelated.
        git.checkout().setCreateBranch(true).setName("side").setStartPoint(a.toHexString()).call();
        CommitId side = commit("s.txt", "side");
        State state = state();

        annotate(state, "ask", b);
        Ref first = git.getRepository().exactRef("refs/notes/ai-ask");
        // Running ask twice on b sends a second request and moves the notes ref, so on-demand
        // entries rewrite an existing note.
        annotate(state, "ask", b);
        assertEquals(2, standIn.getRequestCount());
        assertNotEquals(first.getObjectId(), git.getRepository().exactRef("refs/notes/ai-ask").getObjectId());
        assertLinesMatch("ask\n\nUpdate b.txt\n\n1 file(s), +1 -0 lines\n\ndiff-hash: \\p{XDigit}{64}".lines(), note("ai-ask", b).lines());

        // Related: the descendant against the ancestor.
        annotate(state, "explain", a, side);
        // The title lists ancestor then descendant joined by three dots, and the note is attached
        // to the descendant.
        assertTrue(note("ai-pair", side).startsWith("Changes (" + CommitIds.abbreviate(a) + "..." + CommitIds.abbreviate(side) + ")\n\nUpdate s.txt\n\n"));

        // Unrelated: the dialog proposes older -> newer.
        SwtTestUtil.answer("Diff Direction", shell -> SwtTestUtil.press(shell, "OK"));
        annotate(state, "explain", side, b);
        assertTrue(note("ai-pair", side).startsWith("Changes (" + CommitIds.abbreviate(b) + "..." + CommitIds.abbreviate(side) + ")\n\nUpdate b.txt, s.txt\n\n"));
        assertNull(note("ai-pair", b));

        CompletableFuture<String> warning = new CompletableFuture<>();
        // Collects the texts of labels and text fields in the dialog's first composite, one per
        // line, with an empty line for any other control.
        SwtTestUtil.answer("Annotate Commits", shell -> {
            StringBuilder text = new StringBuilder();
            for (Control c : ((Composite) shell.getChildren()[0]).getChildren()) {
                text.append(c instanceof Label l ? l.getText() : c instanceof Text t ? t.getText() : "").append('\n');
            }
            warning.complete(text.toString());
            SwtTestUtil.press(shell, "OK");
        });
        annotate(state, "bad", b);
        // The expected text starts with a newline because the first control contributes no text.
        assertTrue(warning.get(10, TimeUnit.SECONDS).startsWith("\nCommit annotation configuration 'bad' is invalid.\nMode 'interactive' can't be combined with 'matchCommitMessageRegex'."));
        // A rejected configuration creates no notes ref at all.
        assertNull(git.getRepository().exactRef("refs/notes/ai-bad"));

        // Without a key the annotation reports an error and sends nothing, so the count stays at
        // 4: ask twice and explain twice.
        apiKey = null;
        annotate(state, "ask", a);
        assertNull(note("ai-ask", a));
        assertEquals(List.of("error No 'apiKey' is configured for LLM 'x'."), events.stream().filter(e -> e.startsWith("error")).map(e -> e.lines().findFirst().get()).toList());
        assertEquals(4, standIn.getRequestCount());
    }

    @Test
    void dropsAllConfiguredNotes() throws Exception
    {
        CommitId a = commit("a.txt", "first");
        // A user note under the default notes ref, which the drop must leave in place.
        new NotesWriter(repository).writeNote(Config.fromPath("refs/notes/commits"), a, "mine", false, NoteWriteMode.DEFAULT);
        initiate(state());
        assertNotNull(note("ai-review", a));
        events.clear();

        SwtTestUtil.onUi(() -> {
            // The item consumer runs the drop action immediately on the UI thread.
            annotator.addDropAllNotesItem(action -> action.run());
            return null;
        });
        assertNull(git.getRepository().exactRef("refs/notes/ai-review"));
        assertEquals("mine", note("commits", a));
        // Dropping causes a single refresh and schedules no executor task.
        assertEquals(List.of("refresh"), events);
    }

    private CommitId commit(String file, String message) throws Exception
    {
        // Each file holds its own name and a newline, so each commit adds one file with one line.
        Files.writeString(dir.resolve(file), file + "\n");
        git.add().addFilepattern(file).call();
        // Fixed identity with a rising timestamp gives each commit a distinct, ordered time.
        PersonIdent ident = new PersonIdent("T", "t@example.org", Instant.ofEpochSecond(1_700_000_000L + ++time), ZoneOffset.UTC);
        return CommitId.of(git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).call());
    }

    private State state() throws Exception
    {
        Set<CommitId> visible = new HashSet<>();
        // Every commit reachable from HEAD counts as visible, so the background pass considers all
        // of them.
        git.log().call().forEach(c -> visible.add(CommitId.of(c)));
        return new State(repository, config, repository.readHead(), repository.getRefs(), visible);
    }

    private void initiate(State state) throws Exception
    {
        SwtTestUtil.onUi(() -> {
            annotator.initiate(state, host, host, "p.");
            return null;
        });
        drain();
    }

    private void annotate(State state, String name, CommitId... ids) throws Exception
    {
        List<Commit> commits = new ArrayList<>();
        for (CommitId id : ids) {
            commits.add(repository.loadCommit(id));
        }
        SwtTestUtil.onUi(() -> {
            // Runs only the offered action whose name equals the requested entry; every other
            // action is ignored.
            annotator.createAnnotationTasks(commits, state, action -> {
                if (action.getName().equals(name)) {
                    action.run();
                }
            });
            return null;
        });
        drain();
    }

    /**
     * Waits until the annotator's queue and the UI updates it posted are done.
     */
    private void drain() throws Exception
    {
        // The executor has one thread, so this no-op finishes only after every task submitted
        // before it.
        executor.submit(() -> null).get(60, TimeUnit.SECONDS);
        SwtTestUtil.onUi(() -> null);
    }

    private String note(String ref, CommitId commit) throws Exception
    {
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            Note note = git.notesShow().setNotesRef("refs/notes/" + ref).setObjectId(walk.parseCommit(commit.getHash())).call();
            // Null when the commit has no note under that ref; otherwise the note blob decoded as
            // UTF-8.
            return note == null ? null : new String(git.getRepository().open(note.getData()).getBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * One object plays all four host roles, so every context the annotator requests (log context,
     * executor, UI, repository access) leads back to this test's fields.
     */
    private final class Host implements AnnotatorContext, LogRefresher, LogContext, ActionRegistry
    {
        @Override
        public void register(@NotNull Annotator<?> annotator)
        {
        }

        @NotNull
        @Override
        public Executor getExecutor()
        {
            // Records one "task" per submission before handing it to the shared executor; tests
            // count these to see whether work was scheduled.
            return task -> {
                events.add("task");
                executor.execute(task);
            };
        }

        @Override
        public boolean isRunning()
        {
            return false;
        }

        @NotNull
        @Override
        public LogContext createLogContext(@NotNull RepoState state)
        {
            // The log context is the host itself, whatever state is passed.
            return this;
        }

        @NotNull
        @Override
        public UiContext getDialogOwner()
        {
            return ui;
        }

        @NotNull
        @Override
        public UiContext getUiContext()
        {
            return ui;
        }

        @NotNull
        @Override
        public RepositoryAccess openAccess(@NotNull LogSnapshot snapshot)
        {
            // A new access object over the test repository on every call.
            return new RepositoryAccess(repository);
        }

        @Override
        public void setProgress(Boolean active, String message, @NotNull Object source)
        {
        }

        @Override
        public void reportError(@NotNull String message, @NotNull Object source)
        {
            events.add("error " + message);
        }

        @Override
        public void refresh(@NotNull LogSnapshot snapshot)
        {
            events.add("refresh");
        }

        @Override
        public String getApiKey(@NotNull LlmConfig llm)
        {
            return apiKey;
        }

        @Override
        public void register(@NotNull String key)
        {
            events.add(key);
        }
    }

    /**
     * Snapshot handed to the annotator, acting as repository state, log snapshot and ref lookup at
     * once; head commit info and tracked branch are null.
     */
    private record State(Repository repository, AiConfiguration config, CommitId head, RefsSnapshot refs, Set<CommitId> visible)
            implements RepoState, LogSnapshot, RefLookup
    {
        @NotNull
        @Override
        public AiConfiguration getAnnotationModel()
        {
            return config;
        }

        @NotNull
        @Override
        public LogSnapshot getSnapshot()
        {
            return this;
        }

        @NotNull
        @Override
        public RefLookup getRefLookup()
        {
            return this;
        }

        @NotNull
        @Override
        public Set<CommitId> getVisibleCommitIds()
        {
            return visible;
        }

        @NotNull
        @Override
        public Path getRepositoryRoot()
        {
            return repository.getRoot();
        }

        @Override
        public CommitId getHead()
        {
            return head;
        }

        @Override
        public Commit getHeadCommitInfo()
        {
            return null;
        }

        @NotNull
        @Override
        public RepositoryStateKind getState()
        {
            return RepositoryStateKind.NORMAL;
        }

        @Override
        public Config getTrackedBranch()
        {
            return null;
        }

        @NotNull
        @Override
        public RefsSnapshot getRefs()
        {
            return refs;
        }

        @Override
        public <T> T query(@NotNull GitQuery<Repository, T> query) throws GitException
        {
            // Runs the query directly on the live repository, so reads see notes written after the
            // snapshot was taken.
            return query.apply(repository);
        }
    }
}
