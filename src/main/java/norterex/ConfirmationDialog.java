package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Asks the user to confirm with an own OK text or to cancel.
 */
public final class ConfirmationDialog extends MessageDialog
{
    private final String okText;

    private ConfirmationDialog(@NotNull String title, @NotNull String message, @NotNull String details, @NotNull String okText, @NotNull UiContext owner)
    {
        super(title, message, details, true, owner);
        this.okText = okText;
    }

    /**
     * @return true if the okText button was pressed.
     */
    public static boolean show(@NotNull String dialogKey, @NotNull String title, @NotNull String message, @NotNull String details,
                               @NotNull String okText, boolean htmlDetails, @NotNull UiContext owner)
    {
        return DialogRunner.showAndConfirm(() -> new ConfirmationDialog(title, message, details, okText, owner));
    }

    @Override
    protected void createButtons(@NotNull Composite parent)
    {
        createButton(parent, okText, true);
        createButton(parent, "Cancel", false);
    }
}
