/*
 * Holds the assistant's current mode in an AtomicReference and declares one static boolean
 * property for the submit options.
 */
package norterex;

import java.util.concurrent.atomic.AtomicReference;

import com.syntevo.q.core.prop.QPropDescS;
import org.jetbrains.annotations.NotNull;

/**
 * The commit-message assistant's mode and its submit-options switch.
 */
final class CommitMessageAssistant
{
    /**
     * One shared instance; its key, its default of true and its description come from the
     * annotation on SubmitOptionsProperty.
     */
    static final com.syntevo.q.core.prop.BooleanProperty submitOptionsProperty = new SubmitOptionsProperty();

    /**
     * AtomicReference makes a mode set on one thread visible to getMode on another.
     */
    final AtomicReference<CommitMessageMode> modeProperty;

    CommitMessageAssistant(@NotNull CommitMessageMode initialMode)
    {
        super();
        this.modeProperty = new AtomicReference<>(initialMode);
    }

    @NotNull
    CommitMessageMode getMode()
    {
        return modeProperty.get();
    }

    static final class SubmitOptionsProperty
            extends com.syntevo.q.core.prop.@QPropDescS(key = "ai.commitMessage.submitOptions", def = "true", experimental = true, needsRestart = false, desc = "Shows the 'Submit on Stage' and 'Submit on Focus' options in the commit message assistant.") BooleanProperty
    {
    }
}
