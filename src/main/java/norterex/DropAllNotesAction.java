/*
 * A menu action that drops each notes ref of the annotation model in the annotator's current
 * repository state through one repository access, then refreshes from the snapshot taken first.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes every configured notes ref.
 */
final class DropAllNotesAction extends MenuAction
{
    private final CommitAnnotator annotator;

    DropAllNotesAction(@NotNull CommitAnnotator annotator, @NotNull String title)
    {
        super(title);
        this.annotator = annotator;
    }

    @Override
    protected void onAction()
    {
        RepoState s = annotator.repoState;
        if (s == null) {
            // Without a repository state there is nothing to drop or refresh.
            return;
        }
        LogSnapshot snapshot = s.getSnapshot();
        try (RepositoryAccess access = annotator.context.openAccess(snapshot)) {
            for (Object notesRef : s.getAnnotationModel().getNotesRefs()) {
                access.getNotesWriter().dropNotes((Config) notesRef);
            }
        }
        catch (GitException e) {
            // A failure stops the remaining drops and is reported, but the refresh below still
            // runs.
            annotator.context.reportError(e.getMessage(), annotator);
        }
        // The refresh uses the snapshot taken before the drops.
        annotator.refresher.refresh(snapshot);
    }
}
