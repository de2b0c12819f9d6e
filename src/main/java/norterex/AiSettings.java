package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The user's settings of the AI commit features; provided by the host.
 */
public interface AiSettings
{
    boolean isRewordingConfirmed();

    boolean isRewordingEnabled();

    void setRewordingEnabled(boolean enabled);

    void setRewordingConfirmed(boolean confirmed);

    /**
     * @return the name of the commit-message entry the user selected, or null for the first.
     */
    @Nullable
    String getCommitMessageConfigName();
}
