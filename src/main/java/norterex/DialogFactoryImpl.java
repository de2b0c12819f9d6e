/*
 * Implements DialogFactory by building each dialog for the password entry fixed at construction,
 * so every dialog it creates edits that one entry.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DialogFactoryImpl implements DialogFactory{
    /**
     * The entry that every dialog from this factory edits; ServerAuthenticator passes the entry it
     * saves after the dialog is confirmed.
     */
    final PasswordEntry credential;
    DialogFactoryImpl(ServerAuthenticator credentialsProvider, PasswordEntry credential){
        this.credential = credential;
    }
    @Override
    public ModalDialog createCredentialsDialog(@NotNull String connectionName, @NotNull String subtitle, boolean serverChanged, @NotNull String server, @NotNull String fingerprint, String savePasswordMessage, @Nullable String keyPath, @NotNull PasswordEntry creds, @Nullable KeyPrompt keyPrompt, @NotNull UiContext context) {
        // The dialog edits the entry given to the constructor; the creds and keyPrompt arguments
        // do not reach it.
        return new CredentialsDialog(connectionName, subtitle, serverChanged, server, fingerprint, savePasswordMessage, keyPath, this.credential, context);
    }

    @Override
    public ModalDialog createSimpleCredentialsDialog(@NotNull String connectionName, @NotNull String subtitle, @NotNull PasswordEntry creds, @Nullable KeyPrompt keyPrompt, @NotNull UiContext context) {
        return new SimpleCredentialsDialog(connectionName, subtitle, this.credential, context);
    }

    @Override
    public ModalDialog createAlternateCredentialsDialog(@NotNull String connectionName, @NotNull String subtitle, @NotNull PasswordEntry creds, @Nullable KeyPrompt keyPrompt, @NotNull UiContext context) {
        return new AlternateCredentialsDialog(connectionName, subtitle, this.credential, context);
    }
}
