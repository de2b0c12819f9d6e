/*
 * Holds the current compose mode and calls every registered listener, in registration order, when
 * the mode changes.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The selected compose mode; tells every listener when it changes.
 */
final class ComposeModeModel
{
    private final List<Consumer<CommitMessageMode>> listeners = new ArrayList<>();
    private CommitMessageMode mode;

    void addListener(@NotNull Consumer<CommitMessageMode> listener)
    {
        listeners.add(listener);
    }

    void setMode(@NotNull CommitMessageMode mode)
    {
        // Setting the same mode again notifies no one; the first set always notifies, since mode
        // starts out null.
        if (mode != this.mode) {
            this.mode = mode;
            listeners.forEach(listener -> listener.accept(mode));
        }
    }
}
