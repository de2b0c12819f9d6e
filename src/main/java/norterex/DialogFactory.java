/*
 * Creates the three kinds of modal credentials dialog. The full one also carries the server,
 * fingerprint, save-password message and key path; the simple and alternate ones take only a
 * title, a subtitle and the entry.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DialogFactory {
    ModalDialog createCredentialsDialog(@NotNull String title, @NotNull String subtitle, boolean serverChanged, @NotNull String server, @NotNull String fingerprint, @Nullable String savePasswordMessage, @Nullable String keyPath, @NotNull PasswordEntry credential, @NotNull KeyPrompt keyPrompt, @NotNull UiContext context);
    ModalDialog createSimpleCredentialsDialog(@NotNull String connectionName, @NotNull String subtitle, @NotNull PasswordEntry creds, @Nullable KeyPrompt keyPrompt, @NotNull UiContext context);
    ModalDialog createAlternateCredentialsDialog(@NotNull String title, @NotNull String subtitle, @NotNull PasswordEntry credential, @Nullable KeyPrompt keyPrompt, @NotNull UiContext context);
}
