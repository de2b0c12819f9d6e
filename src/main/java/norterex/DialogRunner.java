package norterex;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens dialogs on the UI thread, from any thread.
 */
public final class DialogRunner
{
    private DialogRunner()
    {
    }

    /**
     * @return the dialog if it was confirmed, else null.
     */
    @Nullable
    public static <T extends ModalDialog> T showAndGetResult(@NotNull Supplier<T> factory)
    {
        return Display.getDefault().syncCall(() -> {
            T dialog = factory.get();
            return dialog.open() ? dialog : null;
        });
    }

    public static boolean showAndConfirm(@NotNull Supplier<? extends ModalDialog> factory)
    {
        return showAndGetResult(factory) != null;
    }
}
