/*
 * Runs one IoRunnable for a CommitMessageReworder; an IOException is logged as a warning and shown
 * on the reworder's status line with its message.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A queued step of the reworder; failures go to the host's status line.
 */
final class ReworderTask implements Runnable
{
    private final CommitMessageReworder reworder;
    private final IoRunnable action;

    ReworderTask(@NotNull CommitMessageReworder reworder, @NotNull IoRunnable action)
    {
        super();
        this.reworder = reworder;
        this.action = action;
    }

    @Override
    public void run()
    {
        try {
            // Only IOException is caught here; runtime exceptions leave run and reach whatever
            // executes the task.
            action.run();
        }
        catch (IOException e) {
            CommitMessageReworder.log.warn("Commit message rewording failed: " + e.getMessage());
            reworder.context.showStatus(StatusMessage.of("Commit message rewording failed: " + e.getMessage()), reworder);
        }
    }
}
