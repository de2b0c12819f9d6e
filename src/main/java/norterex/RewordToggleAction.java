/*
 * Checkable menu item bound to a CommitMessageReworder: it starts checked when the reworder is
 * enabled, and each action inverts the reworder's current flag.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Turns background rewording on and off.
 */
final class RewordToggleAction extends MenuAction
{
    private final CommitMessageReworder reworder;

    RewordToggleAction(@NotNull CommitMessageReworder reworder, @NotNull String title)
    {
        super(title);
        this.reworder = reworder;
        setCheckable(true);
        setSelected(reworder.isEnabled());
    }

    @Override
    protected void onAction()
    {
        reworder.setEnabled(!reworder.isEnabled());
    }
}
