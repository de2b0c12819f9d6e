/*
 * Sends chat requests with the shared chat body unchanged and passes authentication and model
 * parameters on to the base connection.
 */
package norterex;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * OpenAI's chat completions API (also GitHub Models).
 */
class OpenAiConnection extends LlmConnection
{
    OpenAiConnection(@NotNull URI endpoint, @NotNull LlmAuthentication authentication, @NotNull String model,
                     @NotNull Map<String, Object> parameters, @NotNull ConnectionSettings settings)
    {
        super(endpoint, authentication, model, parameters, settings);
    }

    @NotNull
    @Override
    protected JSONObject createBody(@Nullable String systemPrompt, @NotNull String message)
    {
        return createChatBody(systemPrompt, message);
    }

    @Override
    protected void addHeaders(@NotNull HttpRequest.Builder request, @Nullable String apiKey)
    {
        // The key is sent as a bearer token in the Authorization header, as Bearer followed by a
        // space and the key.
        request.header("Authorization", "Bearer " + apiKey);
    }
}
