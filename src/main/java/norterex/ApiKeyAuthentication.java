/*
 * Reads the API key straight from the LLM configuration and reports a missing key through the
 * connection listener.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ApiKeyAuthentication implements LlmAuthentication
{
    private final ConnectionListener listener;
    private final LlmConfig llm;

    ApiKeyAuthentication(@NotNull ConnectionListener listener, @NotNull LlmConfig llm)
    {
        super();
        this.listener = listener;
        this.llm = llm;
    }

    @Nullable
    @Override
    public String getApiKey(@NotNull LlmSession session)
    {
        String key = TextUtil.trimToNull(llm.getApiKey());
        // A missing key is reported with the LLM's name and, when the type supplies it, help text;
        // null is still returned to the caller.
        if (key == null) {
            String help = llm.getType().getApiKeyHelp();
            listener.onError(session, "No 'apiKey' is configured for LLM '" + llm.name + "'." + (help != null ? "\n\n" + help : ""));
        }
        return key;
    }
}
