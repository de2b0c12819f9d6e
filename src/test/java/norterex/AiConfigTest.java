/*
 * Tests AiConfiguration loading, its error messages, and LlmConnection.exchange against
 * LlmStandIn, a local HTTP server started with port 0 that answers in each provider's format.
 * Config text is written into a JUnit temp directory and loaded through ConfigFile, with that
 * directory or a subdirectory as the settings directory for prompt files. Recorder, a
 * ConnectionListener, logs the streamed text and the callback order, which the exchange tests
 * compare against onError, onClose and onDone.
 */
package norterex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.LlmStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AiConfigTest
{
    private static final String DIFF = "diff --git a/x.txt b/x.txt\n--- a/x.txt\n+++ b/x.txt\n@@ -1 +1,2 @@\n-old\n+new\n+more\n";
    private static final String STAND_IN_LLMS = """
            [norterex-ai-llm "claude"]
            	type = anthropic
            	url = BASE/v1/
            	model = ${generic}
            [norterex-ai-llm "gpt"]
            	type = openai
            	url = BASE/v1/
            	model = ${reasoning}
            	apiKey = test
            [norterex-ai-llm "mis"]
            	type = mistral
            	url = BASE/mistral/v1/
            	model = ${generic}
            	apiKey = test
            [norterex-ai-llm "gh"]
            	type = github
            	url = BASE/inference/
            	model = openai/gpt-4.1
            	apiKey = test
            [norterex-ai-llm "local"]
            	type = ollama
            	url = BASE
            	model = llama3.2
            """;

    @TempDir
    Path dir;

    @Test
    void loadsLayeredConfigWithIncludeAndPromptFiles() throws Exception
    {
        // Global layer: gpt has no url and so gets the provider's default endpoint, azure adds
        // query parameters, and off is disabled, so it must not be among the loaded LLMs.
        ConfigFile global = ConfigFile.load(null, write("global/.gitconfig", """
                [norterex-ai-llm "gpt"]
                	type = openai
                	model = ${generic}
                	apiKey = sk
                [norterex-ai-llm "azure"]
                	type = openai
                	url = https://example.test/openai
                	urlQueryParams = api-version=1
                	model = gpt-4o
                [norterex-ai-llm "off"]
                	type = ollama
                	url = http://localhost:11434
                	model = llama3.2
                	enabled = false
                [norterex-ai-commit-annotation]
                	maxDiffSize = 100
                	timeout = 30
                """));
        // Reached only through the include in repo/.git/config; p.txt lies beside that config
        // rather than beside this file, and q.txt lies only in the settings directory, so both
        // lookup places are exercised.
        write("repo/ai.gitconfig", """
                [norterex-ai-commit-annotation "review"]
                	llm = gpt
                	mode = background
                	notesRef = ai-review
                	notesTitle = AI Review
                	notesColor = "#ff8800"
                	notesGraphMessageRegex = ^OK
                	promptFile = p.txt
                [norterex-ai-commit-annotation "explain"]
                	llm = gpt
                	diff = pair
                	promptFile = q.txt
                [norterex-ai-commit-annotation "ask"]
                	llm = azure
                	prompt = Any questions?
                """);
        // Leading blanks, CRLF line ends and trailing blank lines, which must come back as "Review
        // this commit.\nBe brief.".
        write("repo/.git/p.txt", "  Review this commit.\r\nBe brief.\r\n\r\n");
        write("settings/q.txt", "Explain it.");
        // The repository layer replaces the global maxDiffSize of 100 with 2k, i.e. 2048, while
        // timeout 30 still comes from the global layer, as 30000 ms.
        ConfigFile repo = ConfigFile.load(global, write("repo/.git/config", """
                [include]
                	path = ../ai.gitconfig
                [norterex-ai-commit-annotation]
                	maxDiffSize = 2k
                [norterex-ai-stash-rewording]
                	enabled
                	llm = gpt
                """));

        AiConfiguration config = AiConfiguration.load(repo, () -> dir.resolve("settings"));

        List<LlmConfig> llms = config.getLlms();
        // Only the two enabled LLMs remain, in config order, and ${generic} is resolved to a
        // concrete model for the openai type.
        assertEquals(List.of("gpt", "azure"), llms.stream().map(l -> l.name).toList());
        assertEquals("gpt-4.1", llms.get(0).getModel());
        assertEquals(URI.create("https://api.openai.com/v1/chat/completions"), llms.get(0).getEndpointUri("chat/completions"));
        assertEquals(URI.create("https://example.test/openai/chat/completions?api-version=1"), llms.get(1).getEndpointUri("chat/completions"));

        List<CommitMessageConfig> messages = config.getCommitMessages();
        // Without any norterex-ai-commit-message section, one operation per enabled LLM is
        // expected, named after it, in merge mode with an 8192 limit and no prompt.
        assertEquals(List.of("gpt", "azure"), messages.stream().map(m -> m.name).toList());
        assertEquals(CommitMessageMode.MERGE, messages.get(0).getKind());
        assertEquals(8192, messages.get(0).getDiffLimit());
        assertNull(messages.get(0).getPrompt());
        assertEquals("gpt", config.getStashRewording().llm.name);

        List<AnnotationConfig> annotations = config.getAnnotations();
        AnnotationConfig review = annotations.get(0);
        assertEquals("Review this commit.\nBe brief.", review.prompt);
        assertTrue(review.isBackground());
        assertEquals(2048, review.getDiffSizeLimit());
        assertEquals(30000, review.getTimeoutMs());
        assertEquals("Explain it.", annotations.get(1).prompt);
        assertEquals(DiffMode.PAIR, annotations.get(1).getScope());
        // ask sets no notesTitle and falls back to its section name.
        assertEquals("ask", annotations.get(2).getNoteTitle());
        assertEquals("azure", annotations.get(2).llm.name);

        Config ref = Config.fromPath("refs/notes/ai-review");
        // notesRef ai-review is expanded to refs/notes/ai-review and is the only notes ref, since
        // explain and ask set none.
        assertEquals(List.of(ref), config.getNotesRefs());
        NotesConfig notes = config.getNoteConfigs().byRef().get(ref);
        assertEquals(List.of(ref), List.copyOf(config.getNoteConfigs().byRef().keySet()));
        assertEquals("AI Review", notes.title());
        assertEquals(0xff8800, notes.color());
        assertEquals("^OK", notes.graphMessageRegex().pattern());

        // present when AI sections exist, missing for a config without them, generated when the
        // commit-message generator is norterex-ai.
        assertEquals(AiAvailability.present, config.getAvailability());
        assertEquals(AiAvailability.missing, load("[core]\n\tbare = false\n").getAvailability());
        assertEquals(AiAvailability.generated, load("[norterex-ai-commit-message]\n\tgenerator = norterex-ai\n").getAvailability());
    }

    @Test
    void reportsEachConfigError() throws Exception
    {
        // A valid annotation prefix that ends in a tab, so each case only appends its one extra
        // key.
        String annotation = "[norterex-ai-commit-annotation \"a\"]\n\tllm = gpt\n\tprompt = p\n\t";
        // Pairs of config text and the expected start of the message; in the last pair, ai and
        // refs/notes/ai expand to the same ref, so annotation b repeats a notesRef.
        String[][] cases = {
                {"[norterex-ai-llm \"x\"]\n\ttype = foo", "Invalid norterex-ai-llm type 'foo'"},
                {"[norterex-ai-llm \"x\"]\n\ttype = ollama\n\tmodel = m", "Missing value for 'norterex-ai-llm.x.url'"},
                {"[norterex-ai-llm \"x\"]\n\ttype = openai\n\tmodel = ${bogus}", "Invalid model preset '${bogus}'"},
                {"[norterex-ai-llm \"x\"]\n\ttype = github\n\tmodel = ${reasoning}", "Provider 'github' does not support default model '${reasoning}'"},
                {"[norterex-ai-llm \"x\"]\n\ttype = openai\n\tmodel = m\n\tparameters = {oops", "Invalid parameter specification '{oops'"},
                {"[norterex-ai-llm \"x\"]\n\ttype = openai\n\tmodel = m\n\tparameters = [1]", "Invalid parameter specification '[1]'"},
                {"[norterex-ai-llm \"x\"]\n\ttype = openai\n\tmodel = m\n\turl = http://a b/", "java.net.URISyntaxException: Illegal character in authority"},
                {"[norterex-ai-llm \"x\"]\n\ttype = openai\n\tmodel = m\n\turlQueryParams = a b", "Invalid URL or query parameter for 'x': Illegal character"},
                {"[norterex-ai-llm \"x\"]\n\ttype = openai\n\tmodel = m\n\tenabled = maybe", "Invalid boolean value: norterex-ai-llm.enabled=maybe"},
                {"[norterex-ai-commit-message \"c\"]\n\tllm = nope", "LLM 'nope' not found."},
                {"[norterex-ai-commit-message \"c\"]\n\tllm = gpt\n\tmode = fast", "Invalid mode 'fast'"},
                {"[norterex-ai-commit-annotation \"a\"]\n\tllm = gpt", "Missing prompt for norterex-ai-commit-annotation.a"},
                {annotation + "mode = sometimes", "Invalid mode 'sometimes'"},
                {annotation + "diff = all", "Invalid diff 'all'"},
                {annotation + "promptFile = missing.txt", "Can't resolve 'missing.txt' against config base file '" + dir},
                {annotation + "promptFile = /nonexistent/p.txt", "Failed to read '/nonexistent/p.txt'"},
                {annotation + "notesColor = zz", "Invalid color 'zz'"},
                {annotation + "notesGraphMessageRegex = (", "java.util.regex.PatternSyntaxException: Unclosed group"},
                {annotation + "notesRef = ai\n" + annotation.replace("\"a\"", "\"b\"") + "notesRef = refs/notes/ai",
                 "For commit annotation 'b' an already used 'notesRef' is configured."},
        };
        for (String[] c : cases) {
            // Every case follows a valid gpt LLM, so references to gpt resolve and only the case's
            // own error is raised; messages are matched by prefix because some go on with parser
            // detail or paths.
            Exception e = assertThrows(ConfigException.class, () -> load("[norterex-ai-llm \"gpt\"]\n\ttype = openai\n\tmodel = m\n" + c[0] + "\n"));
            assertTrue(e.getMessage().startsWith(c[1]), c[1] + " <> " + e.getMessage());
        }

        // A JGit Config filled from text has no base file, so a relative promptFile cannot be
        // resolved at all.
        org.eclipse.jgit.lib.Config notFromFile = new org.eclipse.jgit.lib.Config();
        notFromFile.fromText("[norterex-ai-llm \"gpt\"]\n\ttype = openai\n\tmodel = m\n" + annotation + "promptFile = p.txt\n");
        Exception e = assertThrows(ConfigException.class, () -> AiConfiguration.load(new ConfigFile(notFromFile), () -> dir));
        assertEquals("Can't resolve 'p.txt' against unknown config base file", e.getMessage());
    }

    @Test
    void exchangesWithEachProvider() throws Exception
    {
        LlmStandIn standIn = LlmStandIn.start(0);
        try {
            List<LlmConfig> llms = standInLlms(standIn, "").getLlms();
            for (LlmConfig llm : llms) {
                int count = standIn.getRequestCount();
                // LLMs without a key get "test" so that every provider is asked; each exchange
                // must send exactly one request and end with onClose then onDone, with no onError.
                Recorder recorder = ask(llm.getApiKey() != null ? llm : llm.withApiKey("test"), 10000);
                assertEquals("Update x.txt\n\n1 file(s), +2 -1 lines", recorder.text.toString(), llm.name);
                assertEquals(List.of("onClose", "onDone"), recorder.events, llm.name);
                assertEquals(count + 1, standIn.getRequestCount(), llm.name);
            }
        }
        finally {
            standIn.stop();
        }
    }

    @Test
    void reportsMissingKeyAndProviderErrors() throws Exception
    {
        LlmStandIn standIn = LlmStandIn.start(0);
        // A listening socket with a backlog of 1 that is never accepted from, so a request to it
        // gets no answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // claude is the first LLM and has no apiKey: the exchange fails before any request and
            // reports the provider's key help, yet still closes and finishes.
            LlmConfig claude = (LlmConfig) standInLlms(standIn, "").getLlms().getFirst();
            Recorder recorder = ask(claude, 10000);
            assertEquals(List.of("onError: No 'apiKey' is configured for LLM 'claude'.\n\n" + LlmType.ANTHROPIC.getApiKeyHelp(), "onClose", "onDone"),
                         recorder.events);
            assertEquals(0, standIn.getRequestCount());

            String[] expected = {
                    "messages: at least one message is required", // Anthropic's error format
                    "messages: at least one message is required", // OpenAI's
                    "messages: at least one message is required", // Mistral's
                    "messages: at least one message is required", // GitHub's (OpenAI's)
                    "model is required"}; // Ollama's, which gets no parameters: its model is blank instead
            List<LlmConfig> llms = standInLlms(standIn, "\tparameters = {\\\"messages\\\": []}\n").getLlms();
            for (int i = 0; i < llms.size(); i++) {
                recorder = ask(llms.get(i).withApiKey("test"), 10000);
                assertEquals("onError: 127.0.0.1 (HTTP 400): " + expected[i], recorder.events.getFirst());
                assertEquals(List.of("onClose", "onDone"), recorder.events.subList(1, 3));
            }

            URI silentUri = URI.create("http://127.0.0.1:" + silent.getLocalPort() + "/");
            // A 300 ms timeout against the silent socket must end in "request timed out", followed
            // by onClose and onDone.
            recorder = ask(new LlmConfig("slow", LlmType.OLLAMA, silentUri, null, null, "m", new HashMap<>()), 300);
            assertEquals(List.of("onError: request timed out", "onClose", "onDone"), recorder.events);
        }
        finally {
            standIn.stop();
        }
    }

    @Test
    void readsPropertyDefaultsAndOverrides()
    {
        assertEquals("(?<=^|\\s)@ai(?=$|\\s|<)", new AiRegexProperty().getValue());
        // The system property overrides the built-in regex and is cleared in finally, so later
        // tests see the default again.
        System.setProperty("ai.commitMessageRewording.aiRegex", "X");
        try {
            assertEquals("X", new AiRegexProperty().getValue());
        }
        finally {
            System.clearProperty("ai.commitMessageRewording.aiRegex");
        }
    }

    private AiConfiguration standInLlms(LlmStandIn standIn, String extra) throws Exception
    {
        // The trailing slash is dropped so that BASE followed by "/v1/" does not produce a double
        // slash.
        String base = standIn.getBaseUri().toString().replaceFirst("/$", "");
        // When extra is given, the ollama-type LLM's model becomes a quoted blank instead of
        // llama3.2.
        String text = STAND_IN_LLMS.replace("BASE", base).replace("\tmodel = llama3.2\n", extra.isEmpty() ? "\tmodel = llama3.2\n" : "\tmodel = \" \"\n");
        // Inserting extra before each "\ttype" line puts it into every LLM section.
        return load(text.replace("\ttype", extra + "\ttype"));
    }

    private AiConfiguration load(String text) throws Exception
    {
        // Each call rewrites test.gitconfig in the temp directory and uses that directory as the
        // settings directory.
        return AiConfiguration.load(ConfigFile.load(null, write("test.gitconfig", text)), () -> dir);
    }

    private Recorder ask(LlmConfig llm, int timeoutMs)
    {
        Recorder recorder = new Recorder();
        // The assertions read the recorder right after this call, so they rely on exchange having
        // finished by the time it returns.
        LlmConnection.exchange(llm, recorder, new ConnectionSettings(timeoutMs, false), dir, "Write a commit message.", DIFF);
        return recorder;
    }

    private Path write(String name, String text) throws IOException
    {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Appends each streamed chunk to text and logs the callback names, with onError's message, in
     * the order they arrive.
     */
    private static final class Recorder implements ConnectionListener
    {
        final StringBuilder text = new StringBuilder();
        final List<String> events = new ArrayList<>();

        @Override
        public LlmSession createSession(Path gitRoot, LlmConfig llm)
        {
            return text::append;
        }

        @Override
        public void onError(LlmSession session, String message)
        {
            events.add("onError: " + message);
        }

        @Override
        public void onClose(LlmSession session)
        {
            events.add("onClose");
        }

        @Override
        public void onDone()
        {
            events.add("onDone");
        }
    }
}
