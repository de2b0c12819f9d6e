/*
 * A CredentialsDialog built from a title, subtitle and PasswordEntry, passing an empty list, false
 * and null for the other constructor arguments.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the password only.
 */
final class SimpleCredentialsDialog extends CredentialsDialog
{
    SimpleCredentialsDialog(@NotNull String title, @NotNull String subtitle, @NotNull PasswordEntry credential, @NotNull UiContext context)
    {
        super(title, subtitle, List.of(), false, null, credential, context);
    }
}
