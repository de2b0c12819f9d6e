/*
 * Modal dialog that collects a certificate file path and a password, then builds a
 * ClientCertificate for the URL in okPressed. createContents prefills the fields from the
 * constructor values. getClientCertificate returns the object that okPressed created, so it stays
 * null until okPressed has run.
 */
package norterex;

import java.nio.file.Path;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the client certificate file and its password.
 */
final class ClientCertificateDialog extends ModalDialog
{
    private final String url;
    @Nullable
    private final Path file;
    @Nullable
    private final String password;
    private final SecretStorage storage;
    private Text fileText;
    private Text passwordText;
    private Button remember;
    private ClientCertificate cc;

    ClientCertificateDialog(@NotNull String serverName, @NotNull String url, @Nullable Path file, @Nullable String password, @NotNull SecretStorage storage, @NotNull UiContext context)
    {
        super("Client Certificate for " + serverName, context);
        this.url = url;
        this.file = file;
        this.password = password;
        this.storage = storage;
    }

    @Override
    protected void createContents(@NotNull Composite parent)
    {
        new Label(parent, SWT.NONE).setText("Certificate file:");
        this.fileText = new Text(parent, SWT.BORDER);
        // A null file or null password shows as an empty field.
        this.fileText.setText(this.file != null ? this.file.toString() : "");
        new Label(parent, SWT.NONE).setText("Password:");
        this.passwordText = new Text(parent, SWT.BORDER | SWT.PASSWORD);
        this.passwordText.setText(Objects.requireNonNullElse(this.password, ""));
        this.remember = new Button(parent, SWT.CHECK);
        this.remember.setText("Remember password");
        // Remembering the password is preselected; okPressed passes this flag on to setPassword.
        this.remember.setSelection(true);
    }

    @Override
    protected boolean okPressed()
    {
        this.cc = ClientCertificate.create(this.url, this.storage);
        // The path text is trimmed but the password is not; Path.of may throw InvalidPathException
        // for text the platform cannot parse as a path.
        this.cc.setFile(Path.of(this.fileText.getText().trim()));
        this.cc.setPassword(this.passwordText.getText(), this.remember.getSelection());
        // Always accepts; no field is validated here.
        return true;
    }

    @NotNull
    ClientCertificate getClientCertificate()
    {
        return this.cc;
    }
}
