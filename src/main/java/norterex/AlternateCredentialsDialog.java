package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for user name and password; an empty user name means password-only credentials.
 */
final class AlternateCredentialsDialog extends CredentialsDialog
{
    AlternateCredentialsDialog(@NotNull String title, @NotNull String subtitle, @NotNull PasswordEntry credential, @NotNull UiContext context)
    {
        super(title, subtitle, List.of(), true, null, credential, context);
    }
}
