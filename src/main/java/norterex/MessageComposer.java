/*
 * Builds one commit-message request from a diff and the author's optional instructions, passes it
 * to LlmConnection.exchange with itself as the listener, and turns the callbacks into a
 * ComposeListener result. Streamed text is gathered in answer, and a failure is only stored in
 * error. onClose then chooses which of the two to report, and onDone signals the end. Each
 * instance holds its own buffer and error, so it serves a single run.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the LLM for the commit message of one diff.
 */
final class MessageComposer implements Runnable, ConnectionListener
{
    private static final String DEFAULT_PROMPT = "Write a git commit message for the given diff: a subject line of at most 72 characters, "
                                                 + "a blank line and a body. Output only the message.";

    private final RepositoryState repoState;
    private final String userInput;
    private final String diff;
    private final CommitMessageConfig config;
    private final ApiKeyProvider keys;
    private final ComposeListener listener;
    private final StringBuilder answer = new StringBuilder();
    private String error;

    MessageComposer(@NotNull RepositoryState repoState, @NotNull String userInput, @NotNull String diff, @NotNull CommitMessageConfig config,
                    @NotNull ApiKeyProvider keys, @NotNull AiContext context, @NotNull ComposeListener listener)
    {
        super();
        this.repoState = repoState;
        this.userInput = userInput;
        this.diff = diff;
        this.config = config;
        this.keys = keys;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        // When the configured LLM has no key, the key from the provider is attached through
        // withApiKey; a configured key always wins.
        LlmConfig llm = config.llm.getApiKey() != null ? config.llm : config.llm.withApiKey(keys.getApiKey(config.llm));
        // With empty instructions the input is "Diff:\n" plus the diff; "fix typo" gives
        // "Instructions from the author: fix typo", a blank line, then "Diff:\n" and the diff.
        String input = (userInput.isEmpty() ? "" : "Instructions from the author: " + userInput + "\n\n") + "Diff:\n" + diff;
        // 60000 is the request timeout in milliseconds; a null configured prompt falls back to
        // DEFAULT_PROMPT.
        LlmConnection.exchange(llm, this, new ConnectionSettings(60000, config.debug), repoState.getRepositoryRoot(),
                               config.getPrompt() != null ? config.getPrompt() : DEFAULT_PROMPT, input);
    }

    @NotNull
    @Override
    public LlmSession createSession(Path gitRoot, @NotNull LlmConfig llm)
    {
        return answer::append;
    }

    @Override
    public void onError(@NotNull LlmSession session, @Nullable String message)
    {
        // Only records the failure, with a default text for a null message; reporting waits for
        // onClose, which sends either this error or the gathered answer, not both.
        error = message != null ? message : "The LLM request failed.";
    }

    @Override
    public void onClose(@NotNull LlmSession session)
    {
        if (error != null) {
            listener.onError(new IOException(error));
        } else {
            listener.onMessageGenerated(answer.toString());
        }
    }

    @Override
    public void onDone()
    {
        listener.onFinished();
    }
}
