/*
 * Shows a modal prompt with a label and a masked text field and keeps the typed text once OK is
 * pressed. The create flag only changes the label. okPressed copies the text before the button
 * handler closes the shell, because closing disposes the field.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Asks the user to choose or to enter the master password of the secret storage.
 */
final class MasterPasswordDialog extends ModalDialog
{
    private final boolean create;
    private Text text;
    /**
     * Starts empty and stays so if the dialog is cancelled, so getPassword never returns null.
     */
    private String password = "";

    MasterPasswordDialog(boolean create, @NotNull UiContext context)
    {
        super("Master Password", context);
        this.create = create;
    }

    @Override
    protected void createContents(@NotNull Composite parent)
    {
        new Label(parent, SWT.NONE).setText(this.create ? "Choose a master password to protect stored passwords:" : "Enter the master password:");
        this.text = new Text(parent, SWT.BORDER | SWT.PASSWORD);
    }

    @Override
    protected boolean okPressed()
    {
        this.password = this.text.getText();
        return true;
    }

    @NotNull
    String getPassword()
    {
        return this.password;
    }
}
