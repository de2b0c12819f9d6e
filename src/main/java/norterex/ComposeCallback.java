/*
 * Receives one commit's composer events and merges them into the reworder's pendingCommits under
 * stateLock, replacing the PendingCommit entry with a new one each time. Generated output has its
 * '#' lines removed and is cached by key. onFinished clears the composer, which marks the entry
 * complete for updateCompletedCommits.
 */
package norterex;

import java.io.IOException;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

class ComposeCallback implements ComposeListener {
    final CommitId commit;
    final CommitMessageReworder reworder;

    ComposeCallback(CommitMessageReworder reworder, CommitId commit) {
        this.reworder = reworder;
        this.commit = commit;
    }

    @Override
    public void onMessageGenerated(@NotNull String output) {
        CommitMessageReworder.log.info("Compose: Commit " + this.commit + ": raw message generated: " + output.replace("\n", "\\n"));
        String message = CommitMessageReworder.stripComments(output);
        synchronized (reworder.stateLock) {
            // When no entry exists, for example after it was cleared on a root change,
            // PendingCommit.EMPTY is stored instead of a partial record.
            PendingCommit data = (PendingCommit) reworder.pendingCommits.compute(this.commit, (BiFunction<CommitId, PendingCommit, PendingCommit>) (k, v) -> {
                return v != null ? new PendingCommit(v.cacheKey, v.originalMessage, message, v.error, v.composer) : PendingCommit.EMPTY;
            });
            // The message is cached only when the entry carries a key.
            if (data.cacheKey != null) {
                reworder.generatedMessages.put(data.cacheKey, message);
            }
        }

    }

    @Override
    public void onError(@NotNull IOException ex) {
        CommitMessageReworder.log.warn("Compose: Commit " + this.commit + ": error: " + ex.getMessage());
        synchronized (reworder.stateLock) {
            reworder.pendingCommits.compute(this.commit, (BiFunction<CommitId, PendingCommit, PendingCommit>) (k, v) -> {
                return v != null ? new PendingCommit(v.cacheKey, v.originalMessage, v.generatedMessage, ex, v.composer) : PendingCommit.EMPTY;
            });
        }
    }

    @Override
    public void onFinished() {
        CommitMessageReworder.log.debug("Compose: Commit " + this.commit + ": finished");
        synchronized (reworder.stateLock) {
            // Clearing the composer lets updateCompletedCommits treat this commit as done.
            reworder.pendingCommits.compute(this.commit, (BiFunction<CommitId, PendingCommit, PendingCommit>) (k, v) -> {
                return v != null ? new PendingCommit(v.cacheKey, v.originalMessage, v.generatedMessage, v.error, null) : PendingCommit.EMPTY;
            });
        }

    }
}
