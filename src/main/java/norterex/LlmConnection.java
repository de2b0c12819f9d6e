/*
 * Sends one chat-style request to an LLM over HTTP and hands the parsed JSON answer to a session.
 * Subclasses build the body in createBody, usually through createChatBody, and add provider
 * headers in addHeaders. send merges the fixed parameters into that body, posts it with the
 * configured timeout and parses the reply. exchange ties these together for callers: it decorates
 * the listener's session with the provider type's response adapter and creates the connection
 * through the type's factory. It reports any IOException or RuntimeException through
 * listener.onError, then calls onClose and onDone.
 */
package norterex;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * One non-streaming request to an LLM provider.
 */
public abstract class LlmConnection
{
    static final Logger log = Logs.get("norterex.ai.connection");
    /**
     * One HttpClient instance serves every connection; HttpClient supports concurrent requests
     * from several threads.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    private final URI endpoint;
    @Nullable
    private final LlmAuthentication authentication;
    final String model;
    private final Map<String, Object> parameters;
    private final ConnectionSettings settings;

    LlmConnection(@NotNull URI endpoint, @Nullable LlmAuthentication authentication, @NotNull String model,
                  @NotNull Map<String, Object> parameters, @NotNull ConnectionSettings settings)
    {
        super();
        this.endpoint = endpoint;
        this.authentication = authentication;
        this.model = model;
        this.parameters = parameters;
        this.settings = settings;
    }

    /**
     * Sends the prompt and passes the answer to the session; a missing key was already reported if nothing is sent.
     */
    public final void send(@NotNull LlmSession session, @Nullable String systemPrompt, @NotNull String message) throws IOException
    {
        String apiKey = null;
        if (authentication != null) {
            // A null key means the authentication has already reported the problem through the
            // session, so the request is silently skipped.
            apiKey = authentication.getApiKey(session);
            if (apiKey == null) {
                return;
            }
        }

        JSONObject body = createBody(systemPrompt, message);
        // Parameters go in after createBody, so a parameter with the same name, e.g. model,
        // replaces the field createBody set.
        body.putAll(parameters);
        // timeoutMs must be positive, because HttpRequest.Builder.timeout rejects zero or negative
        // durations with IllegalArgumentException; exchange reports that error through onError.
        HttpRequest.Builder request = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofMillis(settings.timeoutMs()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8));
        // apiKey is null here only when no authentication is configured, and subclasses must
        // accept that case.
        addHeaders(request, apiKey);
        if (settings.debug()) {
            log.info("Request to " + endpoint + ": " + body.toJSONString());
        }

        HttpResponse<String> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag before converting to an IOException, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
        int code = response.statusCode();
        if (settings.debug()) {
            log.info("Response (HTTP " + code + "): " + response.body());
        }

        JSONObject json;
        try {
            // The body is parsed before the status check so that error answers can supply their
            // JSON message. A non-JSON body, or JSON that is not an object, fails here even for an
            // error status, and the HTTP code goes into the message.
            json = (JSONObject) new JSONParser().parse(response.body());
        }
        catch (ParseException | ClassCastException e) {
            throw new IOException("Unexpected answer from " + endpoint + " (HTTP " + code + ")", e);
        }
        // Any code outside 2xx, e.g. 429, becomes an IOException naming the host and the extracted
        // error text.
        if (code < 200 || code >= 300) {
            throw new IOException(endpoint.getHost() + " (HTTP " + code + "): " + getErrorMessage(json));
        }
        session.onResponse(json);
    }

    @NotNull
    protected abstract JSONObject createBody(@Nullable String systemPrompt, @NotNull String message);

    protected void addHeaders(@NotNull HttpRequest.Builder request, @Nullable String apiKey)
    {
    }

    /**
     * @return the message of an error answer: {"error": {"message": ...}} or {"error": "..."}.
     */
    @NotNull
    protected String getErrorMessage(@NotNull JSONObject response)
    {
        Object error = response.get("error");
        // Example: error as an object with message 'bad key' gives 'bad key', and error as the
        // plain string 'bad key' gives the same; any other shape gives the whole response JSON.
        if (error instanceof JSONObject object && object.get("message") instanceof String message) {
            return message;
        }
        return error instanceof String message ? message : response.toJSONString();
    }

    /**
     * @return {"model", "messages"} with the system prompt (if given) and the user message.
     */
    @NotNull
    JSONObject createChatBody(@Nullable String systemPrompt, @NotNull String message)
    {
        JSONObject body = new JSONObject();
        body.put("model", model);
        body.put("messages", createMessages(systemPrompt, message));
        return body;
    }

    @NotNull
    static JSONArray createMessages(@Nullable String systemPrompt, @NotNull String message)
    {
        JSONArray messages = new JSONArray();
        // Without a system prompt the array holds only the user message; with one, the system
        // message comes first.
        if (systemPrompt != null) {
            messages.add(createMessage("system", systemPrompt));
        }
        messages.add(createMessage("user", message));
        return messages;
    }

    @NotNull
    static JSONObject createMessage(@NotNull String role, @NotNull String content)
    {
        JSONObject object = new JSONObject();
        object.put("role", role);
        object.put("content", content);
        return object;
    }

    /**
     * Asks the LLM once. The listener gets the answer's text through its session, errors through onError, then
     * onClose and onDone.
     */
    static void exchange(@NotNull LlmConfig llm, @NotNull ConnectionListener listener, @NotNull ConnectionSettings settings,
                         @Nullable Path gitRoot, @Nullable String systemPrompt, @NotNull String message)
    {
        // The listener's own session is wrapped by the provider type's response adapter, and this
        // wrapped session is what send and the listener's callbacks receive.
        LlmSession session = llm.getType().getResponseAdapter().decorate(listener.createSession(gitRoot, llm));
        try {
            llm.getType().connectionFactory.createConnection(llm, listener, settings).send(session, systemPrompt, message);
        }
        catch (IOException | RuntimeException e) {
            // e.g. a ConnectException has no message
            listener.onError(session, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally {
            // onClose runs even after an error, and also if onError itself throws; onDone is
            // reached only when no exception escapes.
            listener.onClose(session);
        }
        listener.onDone();
    }
}
