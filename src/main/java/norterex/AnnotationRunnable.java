/*
 * Runs one LLM request for a commit's note and keeps its outcome in result. run builds the user
 * message from the commit message and diff, then passes itself to LlmConnection.exchange as the
 * listener. exchange calls createSession, so the answer's text collects in answer. On failure it
 * calls onError, and then it calls onClose, which turns the collected text into result.message
 * only if no error was recorded.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the LLM for the note of one commit.
 */
final class AnnotationRunnable implements Runnable, ConnectionListener
{
    final Pair key;
    final CommitEssentials essentials;
    final String message;
    final String diffHash;
    @Nullable
    final CommitId oldCommit;
    final AnnotationConfig annotation;
    final String logPrefix;
    /**
     * Read by the code that scheduled this runnable after run returns; exactly one of message or
     * error is normally set.
     */
    final AnnotationResult result = new AnnotationResult();
    private final RepositoryState old;
    private final String diff;
    private final ApiKeyProvider apiKeyProvider;
    private final StringBuilder answer = new StringBuilder();

    AnnotationRunnable(@NotNull RepositoryState old, @NotNull Pair key, @NotNull CommitEssentials essentials, @NotNull String message, @NotNull String diff,
                       @NotNull String diffHash, @Nullable CommitId oldCommit, @NotNull AnnotationConfig annotation, @NotNull ApiKeyProvider apiKeyProvider,
                       @NotNull AnnotatorContext context, @NotNull String logPrefix)
    {
        super();
        this.old = old;
        this.key = key;
        this.essentials = essentials;
        this.message = message;
        this.diff = diff;
        this.diffHash = diffHash;
        this.oldCommit = oldCommit;
        this.annotation = annotation;
        this.apiKeyProvider = apiKeyProvider;
        this.logPrefix = logPrefix;
    }

    @Override
    public void run()
    {
        // A configuration that carries its own API key is used as is; otherwise the provider's key
        // is copied in with withApiKey.
        LlmConfig llm = annotation.llm.getApiKey() != null ? annotation.llm : annotation.llm.withApiKey(apiKeyProvider.getApiKey(annotation.llm));
        LlmConnection.exchange(llm, this, new ConnectionSettings(annotation.getTimeoutMs(), annotation.debug), old.getRepositoryRoot(), annotation.prompt,
                               "Commit message:\n" + message + "\n\nDiff:\n" + diff);
    }

    @NotNull
    @Override
    public LlmSession createSession(Path gitRoot, @NotNull LlmConfig llm)
    {
        // Each text part of the answer is appended in order, so several choices or content blocks
        // end up concatenated into one note.
        return answer::append;
    }

    @Override
    public void onError(@NotNull LlmSession session, @Nullable String message)
    {
        // A null message still marks the result as failed, so onClose leaves message null.
        result.error = message != null ? message : "The LLM request failed.";
        CommitAnnotator.LOG.warn(logPrefix + message);
    }

    @Override
    public void onClose(@NotNull LlmSession session)
    {
        // An error recorded by onError wins over any text already received.
        if (result.error == null) {
            result.message = TextUtil.trimToNull(answer.toString());
        }
    }

    @Override
    public void onDone()
    {
        CommitAnnotator.LOG.debug(logPrefix + "LLM request done");
    }

    static final class AnnotationResult
    {
        /**
         * volatile so that a thread other than the one that ran run sees the values written here.
         */
        @Nullable
        volatile String message;
        @Nullable
        volatile String error;
    }
}
