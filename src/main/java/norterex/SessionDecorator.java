package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Adapts a session to a provider's response format.
 */
public interface SessionDecorator
{
    /**
     * The returned session reads the provider's answer and passes its text to the given session.
     */
    @NotNull
    LlmSession decorate(@NotNull LlmSession session);
}
