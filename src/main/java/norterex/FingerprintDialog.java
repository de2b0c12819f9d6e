/*
 * Modal dialog that shows a server certificate fingerprint for the user to accept or reject.
 * createContents adds an optional warning icon, then one label each for the message, the server
 * authority, the SHA-256 fingerprint and the details.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * Asks whether to accept a server's new or changed certificate fingerprint.
 */
final class FingerprintDialog extends ModalDialog
{
    private final String message;
    private final String details;
    private final boolean warning;
    private final String authority;
    private final SslFingerprint fingerprint;

    FingerprintDialog(@NotNull String dialogId, @NotNull String message, @NotNull String details, boolean warning, @NotNull String authority, @NotNull SslFingerprint fingerprint, @NotNull UiContext context)
    {
        super("Server Fingerprint", context);
        this.message = message;
        this.details = details;
        this.warning = warning;
        this.authority = authority;
        this.fingerprint = fingerprint;
    }

    @Override
    protected void createContents(@NotNull Composite parent)
    {
        // warning only decides whether the system warning icon leads the content.
        if (this.warning) {
            new Label(parent, SWT.NONE).setImage(parent.getDisplay().getSystemImage(SWT.ICON_WARNING));
        }
        // Labels are created in array order, so reordering the array reorders the dialog text.
        for (String line : new String[] {this.message, "Server: " + this.authority, "SHA-256: " + this.fingerprint.getFingerprint(), this.details}) {
            new Label(parent, SWT.NONE).setText(line);
        }
    }
}
