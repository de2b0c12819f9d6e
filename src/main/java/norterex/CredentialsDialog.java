/*
 * A modal credentials form. It shows a subtitle, info lines, an optional user-name field, a
 * password field and an optional save checkbox, all prefilled from the PasswordEntry it is given.
 * On OK the fields are written back into that same entry, so the caller reads the result from the
 * entry it passed in. The package constructor builds the info lines from the server, the
 * fingerprint and an optional key path. The protected constructor takes its own lines and can
 * leave out the user name. The widget fields exist only after createContents has run, and
 * okPressed depends on them.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for a server's user name and password and puts them into the PasswordEntry.
 */
class CredentialsDialog extends ModalDialog
{
    private final String subtitle;
    private final List<String> infoLines;
    private final boolean askUserName;
    @Nullable
    private final String savePasswordMessage;
    private final PasswordEntry credential;
    /**
     * userText stays null when askUserName is false, and check stays null when there is no
     * savePasswordMessage; okPressed checks both cases before using them.
     */
    private Text userText;
    private Text passwordText;
    private Button check;

    CredentialsDialog(@NotNull String title, @NotNull String subtitle, boolean serverChanged, @NotNull String server, @NotNull String fingerprint, @Nullable String savePasswordMessage, @Nullable String keyPath, @NotNull PasswordEntry credential, @NotNull UiContext context)
    {
        this(title, subtitle, infoLines(serverChanged, server, fingerprint, keyPath), true, savePasswordMessage, credential, context);
    }

    protected CredentialsDialog(@NotNull String title, @NotNull String subtitle, @NotNull List<String> infoLines, boolean askUserName, @Nullable String savePasswordMessage, @NotNull PasswordEntry credential, @NotNull UiContext context)
    {
        super(title, context);
        this.subtitle = subtitle;
        this.infoLines = infoLines;
        this.askUserName = askUserName;
        this.savePasswordMessage = savePasswordMessage;
        this.credential = credential;
    }

    private static List<String> infoLines(boolean serverChanged, String server, String fingerprint, @Nullable String keyPath)
    {
        List<String> lines = new ArrayList<>();
        lines.add("Server: " + server);
        // Example: with serverChanged true, the line reads "Fingerprint: X (changed!)".
        lines.add("Fingerprint: " + fingerprint + (serverChanged ? " (changed!)" : ""));
        if (keyPath != null) {
            lines.add("Key: " + keyPath);
        }
        return lines;
    }

    @Override
    protected void createContents(@NotNull Composite parent)
    {
        new Label(parent, SWT.NONE).setText(this.subtitle);
        for (String line : this.infoLines) {
            new Label(parent, SWT.NONE).setText(line);
        }
        if (this.askUserName) {
            this.userText = new Text(parent, SWT.BORDER);
            // A null user name shows as an empty field.
            this.userText.setText(Objects.requireNonNullElse(this.credential.getUserName(), ""));
        }
        this.passwordText = new Text(parent, SWT.BORDER | SWT.PASSWORD);
        // The password field is prefilled from the entry's passphrase, or left empty if there is
        // none.
        this.passwordText.setText(Objects.requireNonNullElse(this.credential.getPassphrase(), ""));
        if (this.savePasswordMessage != null) {
            this.check = new Button(parent, SWT.CHECK);
            this.check.setText(this.savePasswordMessage);
            // The save option starts selected.
            this.check.setSelection(true);
        }
    }

    @Override
    protected boolean okPressed()
    {
        if (this.askUserName) {
            this.credential.setUserName(TextUtil.trimToNull(this.userText.getText()));
        }
        // Without a checkbox the save flag is always true; otherwise it follows the checkbox.
        this.credential.setPassword(this.passwordText.getText(), this.check == null || this.check.getSelection());
        this.credential.setPassphrase(null);
        return true;
    }
}
