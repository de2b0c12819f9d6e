/*
 * Builds and runs a modal SWT shell. open creates the shell, lets subclasses fill a contents area
 * and a button row, then runs the event loop until the shell is disposed and reports whether an OK
 * button closed it. createButton wires each button: an OK button first asks okPressed, then
 * records the result and closes the shell. Subclasses create widgets only inside createContents
 * and createButtons, because the shell exists only once open has begun.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * A modal SWT dialog with a button row; open() returns whether it was confirmed.
 */
public abstract class ModalDialog
{
    private final String title;
    private final UiContext context;
    /**
     * Assigned in open; createButton needs it, so buttons can only be made while open is building
     * the dialog.
     */
    private Shell shell;
    /**
     * Stays false unless an OK button closes the shell; closing through the window frame returns
     * false.
     */
    private boolean confirmed;

    protected ModalDialog(@NotNull String title, @NotNull UiContext context)
    {
        super();
        this.title = title;
        this.context = context;
    }

    protected abstract void createContents(@NotNull Composite parent);

    /**
     * Called when OK is pressed; false keeps the dialog open.
     */
    protected boolean okPressed()
    {
        return true;
    }

    protected void createButtons(@NotNull Composite parent)
    {
        createButton(parent, "OK", true);
        createButton(parent, "Cancel", false);
    }

    protected final void createButton(@NotNull Composite parent, @NotNull String label, boolean ok)
    {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        button.addListener(SWT.Selection, e -> {
            // A false return from okPressed keeps the dialog open and leaves confirmed unchanged.
            if (ok && !okPressed()) {
                return;
            }
            // Set before close, since close disposes the shell and ends the loop in open.
            confirmed = ok;
            shell.close();
        });
        if (ok) {
            // Each OK button becomes the default, so with several the last one created answers
            // Enter.
            shell.setDefaultButton(button);
        }
    }

    public final boolean open()
    {
        // SWT widgets must be created on the UI thread, so this check runs before the shell is
        // made.
        UiThread.assertCurrent();
        shell = new Shell(context.getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(title);
        shell.setLayout(new GridLayout(1, false));

        Composite contents = new Composite(shell, SWT.NONE);
        contents.setLayout(new GridLayout(1, false));
        contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createContents(contents);

        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayout(new RowLayout());
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        createButtons(buttons);

        Display display = shell.getDisplay();
        // Sizes the shell to the preferred size of its contents and button row before it is shown.
        shell.pack();
        shell.open();
        // Nested event loop: open blocks here until the shell is disposed, for example by a
        // button's close.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return confirmed;
    }
}
