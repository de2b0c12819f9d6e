package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the API key of an LLM whose configuration has none; provided by the host.
 */
public interface ApiKeyProvider
{
    @Nullable
    String getApiKey(@NotNull LlmConfig llm);
}
