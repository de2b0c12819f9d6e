/*
 * Offers a static helper that builds an error dialog with a single OK button that closes it and
 * passes it to DialogRunner. The dialog is created inside the supplier given to showAndConfirm,
 * not on the calling thread.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessageDialogs
{
    private MessageDialogs()
    {
    }

    /**
     * Shows an error with an OK button; callable from any thread.
     */
    public static void showError(@Nullable String dialogKey, @NotNull String title, @NotNull String message, @Nullable String details,
                                 boolean htmlDetails, @NotNull UiContext owner, DialogOption... options)
    {
        DialogRunner.showAndConfirm(() -> {
            // The warning flag is false, so the error icon is shown.
            MessageDialog dialog = MessageDialog.create(dialogKey, title, message, details, htmlDetails, owner, false, options);
            dialog.addButton(new OkButton(), ButtonAction.CLOSE);
            return dialog;
        });
    }
}
