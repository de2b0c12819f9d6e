/*
 * Adapts the OpenAI-style connection to Mistral by changing only how an error message is read from
 * a JSON response; construction passes every argument to the superclass unchanged.
 */
package norterex;

import java.net.URI;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/**
 * Mistral's chat completions API, which reports errors with a top-level "message".
 */
final class MistralConnection extends OpenAiConnection
{
    MistralConnection(@NotNull URI endpoint, @NotNull LlmAuthentication authentication, @NotNull String model,
                      @NotNull Map<String, Object> parameters, @NotNull ConnectionSettings settings)
    {
        super(endpoint, authentication, model, parameters, settings);
    }

    @NotNull
    @Override
    protected String getErrorMessage(@NotNull JSONObject response)
    {
        // A string under "message" wins; any other type, or no such key, falls back to the
        // superclass lookup.
        return response.get("message") instanceof String message ? message : super.getErrorMessage(response);
    }
}
