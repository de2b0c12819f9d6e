// Stand-in for the LLM providers (Anthropic, OpenAI, Mistral, GitHub Models, Ollama), which can't be reached here.
// A loopback HTTP server that checks each provider's request shape and key header and answers in the provider's
// format, with a reply computed from the request's diff. By hand:
//   java -cp json-simple-1.1.1.jar stubs/src/test/java/stubs/LlmStandIn.java 11434
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class LlmStandIn
{
    private final HttpServer server;
    private final AtomicInteger requestCount = new AtomicInteger();

    private LlmStandIn(HttpServer server)
    {
        super();
        this.server = server;
    }

    /**
     * Serves on the loopback interface; port 0 picks a free port.
     */
    public static LlmStandIn start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LlmStandIn standIn = new LlmStandIn(server);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException
    {
        LlmStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("LLM stand-in serving on " + standIn.getBaseUri());
    }

    public URI getBaseUri()
    {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public int getRequestCount()
    {
        return requestCount.get();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int n = requestCount.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        String kind = path.endsWith("/messages") ? "anthropic"
                : path.endsWith("/chat/completions") ? (path.contains("/mistral/") ? "mistral" : "chat")
                : path.endsWith("/api/chat") ? "ollama"
                : null;
        if (kind == null) {
            send(exchange, 404, error("chat", "not_found_error", "Unknown path " + path));
            return;
        }

        try {
            JSONObject body = (JSONObject) new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Headers headers = exchange.getRequestHeaders();
            String keyProblem = checkKey(kind, headers);
            String problem = kind.equals("anthropic") ? checkAnthropic(headers, body)
                    : kind.equals("ollama") ? checkOllama(body)
                    : checkModelAndMessages(body);
            if (keyProblem != null) {
                send(exchange, 401, error(kind, "authentication_error", keyProblem));
                return;
            }
            if (problem != null) {
                send(exchange, 400, error(kind, "invalid_request_error", problem));
                return;
            }

            JSONArray messages = (JSONArray) body.get("messages");
            // The reply is computed from the last message's content alone rather than generated by
            // a model, so earlier messages and settings such as max_tokens never change it.
            String reply = computeReply(String.valueOf(((JSONObject) messages.getLast()).get("content")));
            Object model = body.get("model");
            JSONObject message = object("role", "assistant", "content", reply);
            send(exchange, 200, switch (kind) {
                // Unlike the real services, these successful answers carry no usage or token
                // counts.
                case "anthropic" -> object("id", "msg_standin_" + n, "type", "message", "role", "assistant", "model", model,
                                           "content", array(object("type", "text", "text", reply)), "stop_reason", "end_turn");
                case "ollama" -> object("model", model, "message", message, "done", true, "done_reason", "stop");
                default -> object("id", "chatcmpl-standin-" + n, "object", "chat.completion", "model", model,
                                  "choices", array(object("index", 0, "message", message, "finish_reason", "stop")));
            });
        }
        catch (ParseException | ClassCastException e) {
            send(exchange, 400, error(kind, "invalid_request_error", "Unexpected request body"));
        }
    }

    /**
     * @return null if the request carries a key (Ollama needs none), else the provider's message.
     */
    private static String checkKey(String kind, Headers headers)
    {
        // Any non-blank key passes here, unlike the real providers, which answer 401 for a key
        // they did not issue.
        if (kind.equals("anthropic")) {
            String key = headers.getFirst("x-api-key");
            return key == null || key.isBlank() ? "invalid x-api-key" : null;
        }
        String auth = headers.getFirst("Authorization");
        boolean bearer = auth != null && auth.startsWith("Bearer ") && !auth.substring(7).isBlank();
        return kind.equals("ollama") || bearer ? null : "Incorrect API key provided";
    }

    /**
     * @return null if the request is fine, else the message.
     */
    private static String checkAnthropic(Headers headers, JSONObject body)
    {
        if (headers.getFirst("anthropic-version") == null) {
            return "anthropic-version: header is required";
        }
        if (!(body.get("max_tokens") instanceof Number)) {
            return "max_tokens: Field required";
        }
        String problem = checkModelAndMessages(body);
        if (problem != null) {
            return problem;
        }
        for (Object message : (JSONArray) body.get("messages")) {
            Object role = ((JSONObject) message).get("role");
            if (!"user".equals(role) && !"assistant".equals(role)) {
                return "messages: Unexpected role \"" + role + "\"";
            }
        }
        return null;
    }

    private static String checkOllama(JSONObject body)
    {
        if (!Boolean.FALSE.equals(body.get("stream"))) {
            return "stand-in answers only \"stream\": false";
        }
        return checkModelAndMessages(body);
    }

    private static String checkModelAndMessages(JSONObject body)
    {
        if (!(body.get("model") instanceof String model) || model.isBlank()) {
            return "model is required";
        }
        if (!(body.get("messages") instanceof JSONArray messages) || messages.isEmpty()) {
            return "messages: at least one message is required";
        }
        return null;
    }

    /**
     * "Update a, b\n\n2 file(s), +3 -1 lines" for a git diff, else "Reply to: " and the first non-blank line.
     */
    private static String computeReply(String text)
    {
        List<String> files = new ArrayList<>();
        int added = 0;
        int removed = 0;
        for (String line : text.split("\n")) {
            if (line.startsWith("diff --git a/") && line.contains(" b/")) {
                files.add(line.substring(line.lastIndexOf(" b/") + 3));
            } else if (line.startsWith("+") && !line.startsWith("+++")) {
                added++;
            } else if (line.startsWith("-") && !line.startsWith("---")) {
                removed++;
            }
        }
        if (files.isEmpty()) {
            return "Reply to: " + text.lines().filter(line -> !line.isBlank()).findFirst().orElse("").strip();
        }
        return "Update " + String.join(", ", files) + "\n\n" + files.size() + " file(s), +" + added + " -" + removed + " lines";
    }

    private static JSONObject error(String kind, String type, String message)
    {
        return switch (kind) {
            case "anthropic" -> object("type", "error", "error", object("type", type, "message", message));
            case "mistral" -> object("object", "error", "message", message, "type", type);
            case "ollama" -> object("error", message);
            default -> object("error", object("message", message, "type", type));
        };
    }

    private static JSONObject object(Object... keysAndValues)
    {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static JSONArray array(Object element)
    {
        JSONArray array = new JSONArray();
        array.add(element);
        return array;
    }

    private static void send(HttpExchange exchange, int status, Map<?, ?> json) throws IOException
    {
        byte[] bytes = JSONObject.toJSONString(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
