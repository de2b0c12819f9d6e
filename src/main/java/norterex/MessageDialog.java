/*
 * Shows a message with an error or warning icon, an optional read-only details field and a row of
 * buttons. Callers build it with create and then addButton, which records each button's label in
 * order. createContents places icon and message in two columns with the details spanning both
 * below them. createButtons turns each recorded label into a confirming button, and open hands
 * control to ModalDialog's open.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error or warning message with optional details.
 */
public class MessageDialog extends ModalDialog
{
    private final String message;
    private final String details;
    private final boolean warning;
    private final List<String> buttons = new ArrayList<>();

    protected MessageDialog(@NotNull String title, @NotNull String message, @Nullable String details, boolean warning, @NotNull UiContext owner)
    {
        super(title, owner);
        this.message = message;
        this.details = details;
        this.warning = warning;
    }

    @NotNull
    public static MessageDialog create(@Nullable String dialogKey, @NotNull String title, @NotNull String message, @Nullable String details,
                                       boolean htmlDetails, @NotNull UiContext owner, boolean warning, DialogOption[] options)
    {
        return new MessageDialog(title, message, details, warning, owner);
    }

    public void addButton(@NotNull OkButton button, @NotNull ButtonAction action)
    {
        buttons.add(button.getLabel());
    }

    public boolean open(@NotNull OpenMode mode)
    {
        return open();
    }

    @Override
    protected void createContents(@NotNull Composite parent)
    {
        // Two columns: icon left, message right; the details field below spans both.
        parent.setLayout(new GridLayout(2, false));
        Label icon = new Label(parent, SWT.NONE);
        icon.setImage(parent.getDisplay().getSystemImage(warning ? SWT.ICON_WARNING : SWT.ICON_ERROR));
        new Label(parent, SWT.WRAP).setText(message);
        if (details != null) {
            Text text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.WRAP);
            text.setText(details);
            // Grabbing space both ways lets the details field take any extra room when the dialog
            // grows.
            text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        }
    }

    @Override
    protected void createButtons(@NotNull Composite parent)
    {
        // Every button is created as an OK button, so any of them confirms the dialog, and each in
        // turn becomes the default, leaving the last one added as the Enter key target.
        for (String label : buttons) {
            createButton(parent, label, true);
        }
    }
}
