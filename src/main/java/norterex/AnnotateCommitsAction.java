/*
 * Menu action that runs one annotation configuration over a fixed list of commits. The constructor
 * stores everything a later run needs. onAction checks the configuration against the annotator
 * context's dialog owner, and only then starts the annotator's interactive run with the stored
 * commits, log context and repository state.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Annotates the selected commits with one annotation configuration.
 */
public final class AnnotateCommitsAction extends MenuAction
{
    public final boolean interactive;
    public final boolean pair;
    @NotNull
    public final LogSnapshot logSnapshot;
    private final CommitAnnotator annotator;
    private final AnnotationConfig annotation;
    private final List<Commit> commits;
    private final LogContext logContext;
    private final RepoState repoState;

    AnnotateCommitsAction(@NotNull CommitAnnotator annotator, @NotNull String title, @NotNull AnnotationConfig annotation, boolean interactive,
                          @NotNull List<Commit> commits, boolean pair, @NotNull LogContext logContext, @NotNull RepoState repoState,
                          @NotNull LogSnapshot logSnapshot)
    {
        super(title);
        this.annotator = annotator;
        this.annotation = annotation;
        this.interactive = interactive;
        this.commits = commits;
        this.pair = pair;
        this.logContext = logContext;
        this.repoState = repoState;
        this.logSnapshot = logSnapshot;
    }

    @Override
    protected void onAction()
    {
        // When validateConfig returns false, the action does nothing further and no commit is
        // annotated.
        if (CommitAnnotator.validateConfig(annotation, annotator.context.getDialogOwner())) {
            annotator.annotateInteractive(annotation, commits, logContext, repoState);
        }
    }
}
