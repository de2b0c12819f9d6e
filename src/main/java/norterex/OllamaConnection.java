/*
 * Builds request bodies for a chat endpoint used without authentication or extra parameters.
 */
package norterex;

import java.net.URI;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Ollama's api/chat, non-streaming and without authentication.
 */
final class OllamaConnection extends LlmConnection
{
    OllamaConnection(@NotNull URI endpoint, @NotNull String model, @NotNull ConnectionSettings settings)
    {
        super(endpoint, null, model, Map.of(), settings);
    }

    @NotNull
    @Override
    protected JSONObject createBody(@Nullable String systemPrompt, @NotNull String message)
    {
        JSONObject body = createChatBody(systemPrompt, message);
        // Without streaming, the answer arrives as one JSON object, which is the shape
        // OllamaSessions reads.
        body.put("stream", false);
        return body;
    }
}
