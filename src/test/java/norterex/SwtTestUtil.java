/*
 * Runs all SWT work of the tests on one daemon UI thread that owns the single Display and a parent
 * Shell, which context() creates on first use. onUi runs work there and waits for its result.
 * answer polls for a visible dialog with a given title and passes it to a callback on the UI
 * thread, where fill and press can walk its widget tree depth-first through forEach.
 */
package norterex;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * One SWT UI thread for all tests (GTK allows one Display), and helpers to answer dialogs from code.
 */
final class SwtTestUtil
{
    /**
     * Set once by the UI thread; the latch in context() makes the value visible to the thread that
     * waits for it.
     */
    private static UiContext context;

    private SwtTestUtil()
    {
    }

    /**
     * @return the context of a shell on the shared UI thread, started on first use.
     */
    static synchronized UiContext context() throws InterruptedException
    {
        if (context == null) {
            CountDownLatch started = new CountDownLatch(1);
            Thread thread = new Thread(() -> {
                Display display = new Display();
                context = new UiContext(display, new Shell(display));
                started.countDown();
                while (!display.isDisposed()) {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                }
            }, "swt-ui");
            // Daemon, so the event loop, which runs until the Display is disposed, does not keep
            // the JVM alive after the tests end.
            thread.setDaemon(true);
            thread.start();
            // Blocks until the Display and Shell exist, so the context returned is never null;
            // synchronized keeps a second thread from starting.
            started.await();
        }
        return context;
    }

    static <T> T onUi(Callable<T> callable) throws Exception
    {
        return UiThread.syncCall(callable, context());
    }

    /**
     * Waits (on the UI thread) until a shell with the title opens, then hands it to the answer.
     */
    static void answer(String title, Consumer<Shell> answer) throws InterruptedException
    {
        Display display = context().getDisplay();
        display.asyncExec(new Runnable() {
            @Override
            public void run()
            {
                for (Shell shell : display.getShells()) {
                    if (title.equals(shell.getText()) && shell.isVisible()) {
                        answer.accept(shell);
                        return;
                    }
                }
                // No matching visible shell yet, so it retries in 50 ms, and it keeps retrying if
                // the dialog never opens.
                display.timerExec(50, this);
            }
        });
    }

    /**
     * Fills the shell's Text widgets in creation order.
     */
    static void fill(Shell shell, String... texts)
    {
        // One-element array as a counter the lambda can change; with three Text widgets and two
        // texts, the first two are set and the third is left alone.
        int[] index = {0};
        forEach(shell, c -> {
            if (c instanceof Text t && index[0] < texts.length) {
                t.setText(texts[index[0]++]);
            }
        });
    }

    static void press(Shell shell, String label)
    {
        forEach(shell, c -> {
            if (c instanceof Button b && label.equals(b.getText()) && !b.isDisposed()) {
                b.notifyListeners(SWT.Selection, new Event());
            }
        });
    }

    private static void forEach(Composite parent, Consumer<Control> consumer)
    {
        for (Control c : parent.getChildren()) {
            if (c.isDisposed()) {
                // Stops the walk once a selection listener has disposed the dialog's widgets.
                return;
            }
            consumer.accept(c);
            if (c instanceof Composite composite && !composite.isDisposed()) {
                forEach(composite, consumer);
            }
        }
    }
}
