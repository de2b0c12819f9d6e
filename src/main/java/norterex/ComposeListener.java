package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the outcome of a MessageComposer: the message or the error, then onFinished.
 */
interface ComposeListener
{
    void onMessageGenerated(@NotNull String output);

    void onError(@NotNull IOException ex);

    void onFinished();
}
