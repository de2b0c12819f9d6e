package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ErrorDialogs
{
    private ErrorDialogs()
    {
    }

    /**
     * Shows "subject: message" with the details, titled title or else subject; returns when it is closed.
     */
    static void show(@Nullable String title, @NotNull String subject, @NotNull String message, @Nullable String details, boolean warning, @NotNull UiContext context)
    {
        DialogRunner.showAndConfirm(() -> {
            MessageDialog d = MessageDialog.create(null, title != null ? title : subject, subject + ": " + message, details, false, context, warning, new DialogOption[0]);
            d.addButton(new OkButton(), ButtonAction.CLOSE);
            return d;
        });
    }
}
