/*
 * Wraps a session so that a whole non-streaming chat response is handed on as text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

final class OllamaSessions
{
    private OllamaSessions()
    {
    }

    /**
     * Reads Ollama's non-streaming api/chat answer.
     */
    @NotNull
    static LlmSession wrap(@NotNull LlmSession session)
    {
        return new DelegatingSession(session)
        {
            @Override
            public void onResponse(@NotNull JSONObject json)
            {
                // The answer must hold a message object with a string content; otherwise this
                // throws NullPointerException or ClassCastException.
                onText((String) ((JSONObject) json.get("message")).get("content"));
            }
        };
    }
}
