/*
 * Immutable holder of the SWT Display and Shell supplied by the host; UiThread schedules work
 * through this Display.
 */
package norterex;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The window that owns dialogs; created by the host.
 */
public final class UiContext
{
    private final Display display;
    private final Shell shell;

    public UiContext(@NotNull Display display, @NotNull Shell shell)
    {
        super();
        this.display = display;
        this.shell = shell;
    }

    @NotNull
    public Display getDisplay()
    {
        return display;
    }

    @NotNull
    public Shell getShell()
    {
        return shell;
    }
}
