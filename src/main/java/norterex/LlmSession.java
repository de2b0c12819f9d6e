package norterex;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Receives one LLM answer. The neutral response form is Anthropic's Messages JSON; adapters translate the others.
 */
public interface LlmSession
{
    default void onResponse(@NotNull JSONObject response)
    {
        for (Object block : (JSONArray) response.get("content")) {
            if ("text".equals(((JSONObject) block).get("type"))) {
                onText((String) ((JSONObject) block).get("text"));
            }
        }
    }

    void onText(@NotNull String text);
}
