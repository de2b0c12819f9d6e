package norterex;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads a chat completion (OpenAI, Mistral, GitHub): the text of each choice's message.
 */
class ChatCompletionSession extends DelegatingSession
{
    ChatCompletionSession(@NotNull LlmSession session)
    {
        super(session);
    }

    @Override
    public void onResponse(@NotNull JSONObject json)
    {
        // Choices are passed on in order, and those with no content are skipped. A missing
        // "choices" or "message" throws, and exchange reports that through onError.
        for (Object choice : (JSONArray) json.get("choices")) {
            Object content = ((JSONObject) ((JSONObject) choice).get("message")).get("content");
            if (content != null) {
                onText((String) content);
            }
        }
    }
}
