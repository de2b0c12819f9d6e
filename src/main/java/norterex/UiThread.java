/*
 * Static helpers over SWT's Display that check the current thread and run code on the UI thread,
 * either queued or blocking.
 */
package norterex;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

import lombok.SneakyThrows;

/**
 * Checks for and hops onto the SWT UI thread.
 */
public final class UiThread
{
    private UiThread()
    {
    }

    public static void assertCurrent()
    {
        // Display.getCurrent() is non-null only on a thread that owns a Display.
        Asserts.verify(Display.getCurrent() != null, "Not on the UI thread");
    }

    public static void assertBackground()
    {
        Asserts.verify(Display.getCurrent() == null, "Not on a background thread");
    }

    public static void invokeLater(@NotNull Runnable runnable, @NotNull UiContext context)
    {
        context.getDisplay().asyncExec(runnable);
    }

    public static void invokeAsync(@NotNull Runnable runnable)
    {
        Display.getDefault().asyncExec(runnable);
    }

    @SneakyThrows
    public static <T> T syncCall(@NotNull Callable<T> callable, @NotNull UiContext context)
    {
        // Blocks until the callable has run on the UI thread; @SneakyThrows rethrows its checked
        // exceptions undeclared.
        return context.getDisplay().syncCall(callable::call);
    }

    public static void syncExec(@NotNull Runnable runnable, @NotNull UiContext context)
    {
        context.getDisplay().syncExec(runnable);
    }
}
