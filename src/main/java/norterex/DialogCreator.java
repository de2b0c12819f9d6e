/*
 * Builds the modal credentials dialog for one password entry using a factory.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface DialogCreator {
    ModalDialog createDialog(@NotNull PasswordEntry credential, @NotNull KeyPrompt keyPrompt, @NotNull UiContext context, @NotNull DialogFactory factory);
}
