/*
 * Asks which of two commits is the diff base. It shows both commits and two radio buttons, with
 * older → newer selected by default. On OK it fills the base and target holders, which the caller
 * reads after the dialog is confirmed. The window title is fixed, and the given title appears only
 * inside the label text.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks which of two unrelated commits is the base of the diff.
 */
final class DiffDirectionDialog extends ModalDialog
{
    /**
     * Both holders keep a null value until okPressed runs.
     */
    final CommitChoice target = new CommitChoice();
    final CommitChoice base = new CommitChoice();
    private final String title;
    private final Commit older;
    private final Commit newer;
    private Button forward;

    DiffDirectionDialog(@NotNull String title, @NotNull Commit older, @NotNull Commit newer, @NotNull UiContext owner)
    {
        super("Diff Direction", owner);
        this.title = title;
        this.older = older;
        this.newer = newer;
    }

    @Override
    protected void createContents(@NotNull Composite parent)
    {
        new Label(parent, SWT.NONE).setText("Choose the diff direction for '" + title + "':\n\n" + describe(older) + "\n" + describe(newer));
        forward = new Button(parent, SWT.RADIO);
        forward.setText(CommitIds.abbreviate(older.getId()) + " → " + CommitIds.abbreviate(newer.getId()));
        forward.setSelection(true);
        // The reverse button isn't stored. SWT radio buttons in one parent are exclusive, so its
        // state is the inverse of forward.
        new Button(parent, SWT.RADIO).setText(CommitIds.abbreviate(newer.getId()) + " → " + CommitIds.abbreviate(older.getId()));
    }

    @Override
    protected boolean okPressed()
    {
        // Example: choosing newer → older sets reverse, so base becomes newer and target becomes
        // older.
        boolean reverse = !forward.getSelection();
        base.value = reverse ? newer : older;
        target.value = reverse ? older : newer;
        return true;
    }

    @NotNull
    private static String describe(@NotNull Commit commit)
    {
        // Shows the abbreviated id, the first message line (empty for an empty message) and the
        // commit date.
        return CommitIds.abbreviate(commit.getId()) + "  " + commit.getMessage().lines().findFirst().orElse("") + "  " + commit.getCommitDate();
    }

    static final class CommitChoice
    {
        @Nullable
        Commit value;
    }
}
