// Stand-in for the remote or local model's chat-completions API (POST /v1/chat/completions), on
// 127.0.0.1. Usage: ChatApiServer PORT KEY. Each value of the JSON object in the user message comes
// back as "译:" followed by its English text, under the same key.
package chatapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ChatApiServer {
    private static final Gson GSON = new Gson();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("chat API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions");
    }

    /** Starts answering on the port (0 picks a free one) with the key. */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/chat/completions", exchange -> handle(exchange, key));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String key) throws IOException {
        if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) { reply(exchange, 401, error("invalid api key")); return; }
        JsonObject request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        JsonObject entries = null;
        for (JsonElement message : request.getAsJsonArray("messages")) {
            if ("user".equals(message.getAsJsonObject().get("role").getAsString())) {
                // Only the last user message counts, and its content is parsed as a JSON object of
                // entries; a real chat-completions model reads that content as prompt text and
                // writes its own reply, which need not be JSON.
                entries = GSON.fromJson(message.getAsJsonObject().get("content").getAsString(), JsonObject.class);
            }
        }
        JsonObject translated = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) translated.addProperty(entry.getKey(), "译:" + entry.getValue().getAsString());
        System.out.println("[chat] " + entries.size() + " entries");
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", GSON.toJson(translated));
        JsonObject choice = new JsonObject();
        choice.add("message", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject body = new JsonObject();
        body.add("choices", choices);
        reply(exchange, 200, body);
    }

    private static JsonObject error(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("message", text);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
