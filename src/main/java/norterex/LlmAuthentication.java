package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface LlmAuthentication
{
    /**
     * @return the key, or null after reporting the problem to the listener.
     */
    @Nullable
    String getApiKey(@NotNull LlmSession session);
}
