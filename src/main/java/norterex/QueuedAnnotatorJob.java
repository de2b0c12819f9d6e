/*
 * Runs an IoRunnable and turns an IOException into a logged warning plus an error, with the
 * exception message, reported to the annotator's context, so run does not throw it; unchecked
 * exceptions still propagate.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Runs an annotator job on the queue and reports its failure.
 */
final class QueuedAnnotatorJob implements Runnable
{
    private final CommitAnnotator annotator;
    private final IoRunnable job;

    QueuedAnnotatorJob(@NotNull CommitAnnotator annotator, @NotNull IoRunnable job)
    {
        super();
        this.annotator = annotator;
        this.job = job;
    }

    @Override
    public void run()
    {
        try {
            job.run();
        }
        catch (IOException e) {
            CommitAnnotator.LOG.warn("Annotation failed: " + e.getMessage());
            annotator.context.reportError(e.getMessage(), annotator);
        }
    }
}
