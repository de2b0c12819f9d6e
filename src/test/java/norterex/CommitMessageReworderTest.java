package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.LlmStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommitMessageReworderTest
{
    @TempDir
    Path dir;

    @Test
    void rewordsMarkedCommitsOnce() throws Exception
    {
        LlmStandIn standIn = LlmStandIn.start(0);
        // Oldest to newest: an unmarked commit, one whose message is wip, one ending in @ai, and
        // one starting with @ai< followed by text.
        try (Git git = createRepository(standIn, "Initial", "wip", "Fix login @ai", "@ai<Mention the login")) {
            Host host = new Host();
            // Unconfirmed, so the reworder first asks through the dialog answered below.
            host.confirmed = false;
            CommitMessageReworder reworder = CommitMessageReworder.create(host, host);
            List<RevCommit> before = new ArrayList<>();
            git.log().call().forEach(before::add);

            // Registered before initiate so the confirmation dialog is pressed as soon as it
            // opens.
            SwtTestUtil.answer("Commit Message Rewording", shell -> SwtTestUtil.press(shell, "Reword"));
            host.initiate(reworder);
            // The reworder calls refresh after rewriting; the latch waits up to 60 seconds for it,
            // and idle then lets remaining executor work finish.
            assertTrue(host.refreshed.await(60, TimeUnit.SECONDS));
            host.idle();

            List<RevCommit> after = new ArrayList<>();
            git.log().call().forEach(after::add);
            String stats = "\n\n1 file(s), +1 -0 lines";
            // Newest first: the @ai< commit becomes the reply alone, the trailing @ai is replaced
            // by the reply, wip becomes a WIP: prefix before the reply, and Initial is untouched;
            // replies carry the change summary.
            assertEquals(List.of("Update f3.txt" + stats, "Fix login Update f2.txt" + stats, "WIP: Update f1.txt" + stats, "Initial"),
                         after.stream().map(RevCommit::getFullMessage).toList());
            // Rewriting changes only messages: trees and authors stay equal commit by commit.
            for (int i = 0; i < before.size(); i++) {
                assertEquals(before.get(i).getTree(), after.get(i).getTree());
                assertEquals(before.get(i).getAuthorIdent(), after.get(i).getAuthorIdent());
            }
            // The unmarked root is not rewritten, so it remains the same commit object.
            assertEquals(before.get(3), after.get(3));
            // One request per marked commit.
            assertEquals(3, standIn.getRequestCount());
            assertTrue(host.confirmed);

            // the host calls it again for the new HEAD: nothing is marked any more
            host.initiate(reworder);
            host.idle();
            // No new request, so already reworded messages no longer count as marked.
            assertEquals(3, standIn.getRequestCount());
        }
        finally {
            standIn.stop();
        }
    }

    @Test
    void stopsWhenDeclinedAndReportsLlmErrors() throws Exception
    {
        LlmStandIn standIn = LlmStandIn.start(0);
        try (Git git = createRepository(standIn, "wip")) {
            ObjectId head = git.getRepository().resolve("HEAD");
            Host host = new Host();
            host.confirmed = false;
            // Cancel in the confirmation dialog switches rewording off.
            SwtTestUtil.answer("Commit Message Rewording", shell -> SwtTestUtil.press(shell, "Cancel"));
            host.initiate(CommitMessageReworder.create(host, host));
            host.idle();
            assertFalse(host.enabled);

            host.enabled = true;
            host.confirmed = true;
            standIn.stop();
            host.initiate(CommitMessageReworder.create(host, host));
            host.idle();
            assertTrue(host.status.text().startsWith("Commit message rewording failed: "), host.status.text());
            assertEquals(0, standIn.getRequestCount());
            assertEquals(head, git.getRepository().resolve("HEAD"));
        }
    }

    @Test
    void togglesRewording() throws Exception
    {
        Host host = new Host();
        CommitMessageReworder reworder = CommitMessageReworder.create(host, host);
        List<MenuAction> items = new ArrayList<>();
        // fillMenu hands each item to the callback, so items accumulate across calls.
        reworder.fillMenu(items::add);
        reworder.addEnabledKeys(host, "ai.");
        assertEquals("Reword '@ai' and 'WIP' commits", items.getFirst().getName());
        assertTrue(items.getFirst().isChecked());
        // The enabled key is added with the given prefix while rewording is on.
        assertEquals(List.of("ai.commitMessageRewording"), host.keys);

        items.getFirst().run();
        assertFalse(host.enabled);
        reworder.addEnabledKeys(host, "ai.");
        // After disabling, the second call adds no key.
        assertEquals(1, host.keys.size());
        // A custom WIP regex drops the 'WIP' wording from the label; the property is cleared in
        // finally so other tests see the default.
        System.setProperty("ai.commitMessageRewording.wipRegex", "todo");
        try {
            reworder.fillMenu(items::add);
        }
        finally {
            System.clearProperty("ai.commitMessageRewording.wipRegex");
        }
        assertEquals("Reword marked commits", items.get(1).getName());
        assertFalse(items.get(1).isChecked());
    }

    @Test
    void submitOptionsFollowStagingAndFocus() throws Exception
    {
        Host host = new Host();
        // Selection context returning a MERGE-mode config; passing null instead makes
        // updateSelection return false.
        SelectionContext merge = () -> new CommitMessageConfig("c", null, CommitMessageMode.MERGE, 0, null, false, null);
        // Two distinct index commits used only to signal a change of index.
        CommitId a = CommitId.of(ObjectId.zeroId());
        CommitId b = CommitId.of(ObjectId.fromString("0123456789012345678901234567890123456789"));
        Set<Config> x = Set.of(Config.fromPath("x"));
        Set<Config> y = Set.of(Config.fromPath("y"));

        // The options map backs getBoolean and setBoolean, so the test can turn options on and
        // read back what items change.
        host.options.put("submitOnStage", true);
        SubmitOnStageOption stage = new SubmitOnStageOption(host);
        // Traced: the first update with a gives false, switching to b while staged gives true,
        // back to a unstaged gives false, and b with a null context gives false.
        assertFalse(stage.updateSelection(changes(a, true, x), merge));
        assertTrue(stage.updateSelection(changes(b, true, x), merge));
        assertFalse(stage.updateSelection(changes(a, false, x), merge));
        assertFalse(stage.updateSelection(changes(b, true, x), null));
        // The last update had no selection context, so the item is disabled.
        assertFalse(stage.createMenuItem().isEnabled());
        stage.updateSelection(changes(a, true, x), merge);
        MenuAction item = stage.createMenuItem();
        assertTrue(item.isChecked() && item.isEnabled());
        // Running the checked item turns submitOnStage off; after that updateSelection stays false
        // and the item is unchecked.
        item.run();
        assertFalse(host.getBoolean("submitOnStage"));
        assertFalse(stage.updateSelection(changes(b, true, x), merge));
        assertFalse(stage.createMenuItem().isChecked());
        // With submit options switched off the item is not created at all.
        System.setProperty("ai.commitMessage.submitOptions", "false");
        try {
            assertNull(stage.createMenuItem());
        }
        finally {
            System.clearProperty("ai.commitMessage.submitOptions");
        }

        host.options.put("submitOnFocus", true);
        SubmitOnFocusOption focus = new SubmitOnFocusOption(host);
        // Proposal whose text is empty.
        MessageProposal empty = () -> () -> "";
        focus.updateSelection(changes(a, true, x), merge);
        // The first query after the selection returns true and a repeated query returns false, so
        // one selection does not submit twice.
        assertTrue(focus.shouldSubmit(empty, false));
        assertFalse(focus.shouldSubmit(empty, false));
        focus.updateSelection(changes(b, true, x), merge);
        // A new index commit, a changed staged-file set with a non-empty proposal, and true as the
        // second argument each give false.
        assertFalse(focus.shouldSubmit(empty, false));
        focus.updateSelection(changes(b, true, y), merge);
        assertFalse(focus.shouldSubmit(() -> () -> "Fix", false));
        focus.updateSelection(changes(b, true, x), merge);
        assertFalse(focus.shouldSubmit(empty, true));
    }

    @Test
    void modeItemsFollowTheModel()
    {
        CommitMessageAssistant assistant = new CommitMessageAssistant(CommitMessageMode.MERGE);
        ComposeModeModel model = new ComposeModeModel();
        assistant.modeProperty.set(null); // MERGE is the only mode
        // Two items for the same mode share one model, so running one checks both.
        ModeMenuItem first = new ModeMenuItem(assistant, "Merge", model, CommitMessageMode.MERGE);
        ModeMenuItem second = new ModeMenuItem(assistant, "Merge", model, CommitMessageMode.MERGE);
        assertFalse(first.isChecked() || second.isChecked());
        first.run();
        assertTrue(first.isChecked() && second.isChecked());
        assertEquals(CommitMessageMode.MERGE, assistant.getMode());
    }

    private Git createRepository(LlmStandIn standIn, String... messages) throws Exception
    {
        Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call();
        Files.writeString(dir.resolve(".git/config"), "[user]\n\tname = Ann\n\temail = ann@example.test\n[norterex-ai-llm \"claude\"]\n\ttype = anthropic\n\turl = "
                                                      + standIn.getBaseUri() + "v1/\n\tmodel = ${generic}\n", StandardOpenOption.APPEND);
        // Commit i adds fi.txt with one line, which yields the "1 file(s), +1 -0 lines" summary
        // expected in reworded messages.
        for (int i = 0; i < messages.length; i++) {
            Files.writeString(dir.resolve("f" + i + ".txt"), "line " + i + "\n");
            git.add().addFilepattern("f" + i + ".txt").call();
            git.commit().setMessage(messages[i]).call();
        }
        return git;
    }

    private static Changes changes(CommitId indexCommit, boolean staged, Set<Config> stagedFiles)
    {
        // Modified and conflict sets stay empty.
        return new Changes(new Index(indexCommit, staged), stagedFiles, Set.of(), Set.of());
    }

    /**
     * Components are named like the interface getters, so the generated accessors implement
     * WorkingTreeChanges directly.
     */
    private record Changes(IndexState getIndexState, Set<Config> getStagedFiles, Set<Config> getModifiedFiles, Set<Config> getConflictFiles)
            implements WorkingTreeChanges
    {
    }

    private record Index(CommitId getCommit, boolean isStaged) implements IndexState
    {
    }

    /**
     * Plays reworder state, repository state and commit source at once; query applies the given
     * function to the fixed commit list, newest first as git log returned it.
     */
    private record State(AiConfiguration getConfiguration, Path getRepositoryRoot, CommitId getHead, Commit getHeadCommitInfo, RefsSnapshot getRefs,
                         RepositoryStateKind getState, Config getTrackedBranch, List<CommitId> commits) implements ReworderState, RepositoryState, CommitSource
    {
        @Override
        public RepositoryState getRepositoryState()
        {
            return this;
        }

        @Override
        public CommitSource getBranchCommits()
        {
            return this;
        }

        @Override
        public <T> T query(GitQuery<Iterable<CommitId>, T> query) throws GitException
        {
            return query.apply(commits);
        }
    }

    /**
     * Single host for every callback the reworder and options need; its executor, latch and flags
     * let tests wait for work and observe what the code changed.
     */
    private final class Host implements AiContext, AiSettings, RepositoryRefresher, ApiKeyProvider, KeyCollector, OptionSettings
    {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Repository repository = new Repository(dir);
        final UiContext ui = SwtTestUtil.context();
        /**
         * Counted down by refresh; the tests wait only for the first refresh.
         */
        final CountDownLatch refreshed = new CountDownLatch(1);
        final List<String> keys = new ArrayList<>();
        final Map<String, Boolean> options = new HashMap<>();
        /**
         * Volatile so values set on other threads are visible when the test reads them.
         */
        volatile StatusMessage status;
        volatile boolean enabled = true;
        volatile boolean confirmed = true;

        Host() throws InterruptedException
        {
            super();
        }

        // calls the reworder as the host does when HEAD changed
        void initiate(CommitMessageReworder reworder) throws Exception
        {
            // Reads the log and reloads the config on every call, so a second initiate after
            // rewording sees the new commits.
            List<CommitId> commits = new ArrayList<>();
            try (Git git = Git.open(dir.toFile())) {
                git.log().call().forEach(c -> commits.add(CommitId.of(c)));
            }
            AiConfiguration config = AiConfiguration.load(ConfigFile.load(null, dir.resolve(".git/config")), () -> dir);
            CommitId head = repository.readHead();
            // Head commit info is loaded from the repository; tracked branch is null.
            State state = new State(config, dir, head, repository.loadCommit(head), repository.getRefs(), RepositoryStateKind.NORMAL, null, commits);
            SwtTestUtil.onUi(() -> {
                reworder.initiate(state, this, this, "ai.");
                return null;
            });
        }

        void idle() throws Exception
        {
            // No-op on the single-thread executor; waiting for it means every earlier task has
            // finished.
            executor.submit(() -> {
            }).get();
        }

        @Override
        public void register(AiCommitFeature feature)
        {
        }

        @Override
        public ExecutorService getTaskRunner()
        {
            return executor;
        }

        @Override
        public AiSettings getSettings()
        {
            return this;
        }

        @Override
        public RepositoryAccess openRepository(RepositoryState state)
        {
            return new RepositoryAccess(repository);
        }

        @Override
        public UiContext getDisplay()
        {
            return ui;
        }

        @Override
        public UiContext getShell()
        {
            return ui;
        }

        @Override
        public void showProgress(Boolean active, StatusMessage message, Object source)
        {
        }

        @Override
        public void showStatus(StatusMessage message, Object source)
        {
            status = message;
        }

        @Override
        public boolean isRewordingConfirmed()
        {
            return confirmed;
        }

        @Override
        public boolean isRewordingEnabled()
        {
            return enabled;
        }

        @Override
        public void setRewordingEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        @Override
        public void setRewordingConfirmed(boolean confirmed)
        {
            this.confirmed = confirmed;
        }

        @Override
        public String getCommitMessageConfigName()
        {
            // No named commit-message configuration is selected.
            return null;
        }

        @Override
        public void refresh(RepositoryState state)
        {
            refreshed.countDown();
        }

        @Override
        public String getApiKey(LlmConfig llm)
        {
            return "test";
        }

        @Override
        public void add(String key)
        {
            keys.add(key);
        }

        @Override
        public boolean getBoolean(String key)
        {
            // Options never set read as false.
            return options.getOrDefault(key, false);
        }

        @Override
        public void setBoolean(String key, boolean value)
        {
            options.put(key, value);
        }
    }
}
