/*
 * Supplies login credentials, client certificates and server certificate checks for one server id.
 * Stored entries come from a CredentialRepository and the secrets themselves from a SecretVault.
 * loadKey must succeed first: until it sets keyHolder, credential requests fail and certificate
 * requests return null. Each request tries stored data and falls back to a modal dialog only when
 * a UiContext is present; without one it fails without prompting. Requests that may show dialogs
 * assert a background thread and run under a single lock, so this authenticator opens at most one
 * prompt at a time.
 */
package norterex;

import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerAuthenticator implements AuthenticationProvider {

    private final SecretStorage keySource;
    @NotNull
    private final String product;
    private final String displayName;
    private final String url;
    private final Object lock = new Object();
    @NotNull
    private final DialogCreator dialogCreator;
    private final UiContext context;
    private final String id;
    private final CredentialRepository store;
    @Nullable
    private SecretVault keyHolder;
    private final KeyPrompt keys;

    public ServerAuthenticator(@NotNull String id, @NotNull String product, @NotNull String displayName, @NotNull DialogCreator dialogCreator, @NotNull CredentialRepository store, @Nullable UiContext context) {
        this.product = product;
        this.displayName = displayName;
        this.dialogCreator = dialogCreator;
        this.store = store;
        this.url = displayName;
        this.keySource = store.getSettings();
        this.context = context;
        // The id is normalized once here and used for every store lookup; the raw id goes to
        // changePassphrase, and ClientCertificate normalizes it when comparing.
        this.id = AuthenticationProvider.toId(id);
        this.keys = KeyPrompts.create(context);
        // Runs the legacy secret migration for this server on each construction, with the settings
        // storage acting as the migrator.
        store.changePassphrase(id, product, this.keySource);
    }

    @Override
    @NotNull
    public String getId() {
        return this.id;
    }

    @Override
    @NotNull
    public Credentials getCredentials() throws AuthenticationCancelledException {
        Pair p;
        try {
            p = this.promptCredentials();
        } catch (CredentialsUnavailableException e) {
            throw new AuthenticationCancelledException();
        }

        // promptCredentials puts the password first and the user name second; a null user name
        // yields password-only credentials.
        String password = (String)p.first;
        String userName = (String)p.second;
        return userName == null ? new PasswordOnlyCredentials(password) : new UserPasswordCredentials(userName, password);
    }

    @Override
    public void setPassword(@Nullable String password) {
        PasswordEntry credential = this.store.findPassword(this.id);
        if (credential != null) {
            // Sets the entry's passphrase; promptCredentials reuses the saved password only while
            // getPassphrase returns null.
            credential.setPassphrase(password);
        }

    }

    @Override
    public boolean verifyCertificate(@NotNull String authority, @NotNull X509Certificate certificate) throws CertificateException, AuthenticationCancelledException {
        UiThread.assertBackground();
        synchronized(this.lock) {
            SslFingerprint fingerprint = SslFingerprint.of(authority, certificate);
            SslFingerprint knownFingerprint = this.store.findFingerprint(authority);
            // A stored fingerprint for a prefix of authority that matches skips the dialog;
            // without a UI context, an unknown or changed certificate is rejected instead of being
            // asked about.
            if (knownFingerprint != null && SslFingerprint.matches(fingerprint, knownFingerprint)) {
                return true;
            } else if (this.context == null) {
                return false;
            } else {
                // The dialog wording depends on whether any fingerprint was known: none means a
                // first visit, and a mismatch means a change.
                boolean accepted = DialogRunner.showAndConfirm(() -> {
                    return knownFingerprint == null ? new FingerprintDialog("scDevOpsSslFingerprintNew", "Is the following server fingerprint correct?", "When in doubt, contact your server administrator.", false, authority, fingerprint, this.context) : new FingerprintDialog("scDevOpsSslFingerprintChanged", "The server fingerprint has changed! Is the change correct?", "This might indicate a security problem! When in doubt, contact your server administrator.", true, authority, fingerprint, this.context);
                });
                if (!accepted) {
                    throw new AuthenticationCancelledException();
                } else {
                    // Accepting stores the new fingerprint, replacing any stored one with exactly
                    // the same authority.
                    this.store.addFingerprint(fingerprint);
                    return true;
                }
            }
        }
    }

    @Override
    @Nullable
    public Pair getAuthentication() {
        ClientCertificate cc = this.findClientCertificate();
        if (cc == null) {
            return null;
        } else {
            String password = cc.getPassword();
            // Both a certificate and its loaded password are required; the pair holds the file
            // first, then the password.
            return password == null ? null : new Pair(cc.getFile(), password);
        }
    }

    @Override
    public void reportError(@Nullable String title, @NotNull String message, @NotNull Throwable cause) {
        UiThread.assertBackground();
        synchronized(this.lock) {
            if (this.context == null) {
                return;
            }

            ErrorDialogs.show(title, this.displayName, message, cause.getMessage(), false, this.context);
        }

    }

    @Override
    public void updatePassphrase(@Nullable String passphrase) {
        ClientCertificate cc = this.store.findClientCertificate(this.id);
        if (cc != null) {
            cc.setPassphrase(passphrase);
        }

    }

    @Override
    public boolean loadKey() {
        // Overwritten on every call, so a failed unlock clears any earlier key holder.
        this.keyHolder = this.keySource.unlock(this.keys);
        return this.keyHolder != null;
    }

    @NotNull
    private Pair promptCredentials() throws CredentialsUnavailableException {
        UiThread.assertBackground();
        if (this.keyHolder == null) {
            throw new CredentialsUnavailableException();
        } else {
            synchronized(this.lock) {
                PasswordEntry credential = this.store.findPassword(this.id);
                // A stored password is used only when the entry has no passphrase set and the
                // vault yields a value; otherwise the dialog below runs.
                if (credential != null && credential.getPassphrase() == null) {
                    String password = credential.loadPassword(this.product, this.keyHolder);
                    if (password != null) {
                        return new Pair(password, credential.getUserName());
                    }
                }

                if (this.context == null) {
                    throw new CredentialsUnavailableException();
                } else {
                    // A new unattached entry is created when nothing is stored; addPassword later
                    // binds it to the store.
                    PasswordEntry dialogCredential = credential != null ? credential : PasswordEntry.create(this.id, this.keySource);
                    boolean ok = DialogRunner.showAndConfirm(() -> {
                        return this.dialogCreator.createDialog(dialogCredential, keys, this.context, new DialogFactoryImpl(this, dialogCredential));
                    });
                    if (!ok) {
                        throw new CredentialsUnavailableException();
                    } else {
                        // savePassword returns the in-memory password even when remembering is
                        // off, so a password entered without saving still serves this request; a
                        // null result counts as cancellation.
                        String password = dialogCredential.savePassword(this.product, this.keyHolder);
                        if (password == null) {
                            throw new CredentialsUnavailableException();
                        } else {
                            this.store.addPassword(dialogCredential);
                            return new Pair(password, dialogCredential.getUserName());
                        }
                    }
                }
            }
        }
    }

    @Nullable
    private ClientCertificate findClientCertificate() {
        UiThread.assertBackground();
        if (this.keyHolder == null) {
            return null;
        } else {
            synchronized(this.lock) {
                ClientCertificate certificate = this.store.findClientCertificate(this.id);
                // The stored certificate is used without asking only if it has a file, no
                // passphrase set, and a password in the vault.
                if (certificate != null && certificate.getFile() != null && certificate.getPassphrase() == null && certificate.loadPassword(this.product, this.keyHolder) != null) {
                    return certificate;
                } else if (this.context == null) {
                    return null;
                } else {
                    Path path = certificate != null ? certificate.getFile() : null;
                    String passphrase = certificate != null ? certificate.getPassphrase() : null;
                    // The dialog starts from the stored file and passphrase, if any; a null result
                    // means it was cancelled.
                    ClientCertificateDialog dlg = DialogRunner.showAndGetResult(() -> {
                        return new ClientCertificateDialog(this.url, this.id, path, passphrase, this.keySource, this.context);
                    });
                    if (dlg == null) {
                        return null;
                    } else {
                        certificate = dlg.getClientCertificate();
                        // The certificate is added to the store whatever savePassword returns.
                        certificate.savePassword(this.product, this.keyHolder);
                        this.store.addClientCertificate(certificate);
                        return certificate;
                    }
                }
            }
        }
    }
}
