/*
 * Adapts the shared LLM connection to Anthropic's Messages API by shaping the request body and
 * headers. Everything else is inherited from LlmConnection.
 */
package norterex;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Anthropic's Messages API.
 */
final class AnthropicConnection extends LlmConnection
{
    AnthropicConnection(@NotNull URI endpoint, @NotNull LlmAuthentication authentication, @NotNull String model,
                        @NotNull Map<String, Object> parameters, @NotNull ConnectionSettings settings)
    {
        super(endpoint, authentication, model, parameters, settings);
    }

    @NotNull
    @Override
    protected JSONObject createBody(@Nullable String systemPrompt, @NotNull String message)
    {
        // Passes null for the system prompt so that it goes into the top-level system field below,
        // not into the chat body.
        JSONObject body = createChatBody(null, message);
        // Fixed output cap of 4096 tokens, because the Messages API requires max_tokens on every
        // request.
        body.put("max_tokens", 4096);
        if (systemPrompt != null) {
            body.put("system", systemPrompt);
        }
        return body;
    }

    @Override
    protected void addHeaders(@NotNull HttpRequest.Builder request, @Nullable String apiKey)
    {
        request.header("x-api-key", apiKey);
        request.header("anthropic-version", "2023-06-01");
    }
}
