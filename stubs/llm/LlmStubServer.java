// Stand-in for the LLM service: an OpenAI-style chat-completions endpoint that echoes the last user message.
package llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class LlmStubServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Unlike OpenAI's chat-completions API, any path, method and caller gets 200 and an echo
        // of the last user message.
        server.createContext("/", exchange -> {
            String userMessage = "";
            for (JsonNode message : MAPPER.readTree(exchange.getRequestBody()).path("messages")) {
                if ("user".equals(message.path("role").asText())) {
                    userMessage = message.path("content").asText();
                }
            }
            Map<String, Object> reply = Map.of("role", "assistant", "content", "You said: " + userMessage);
            byte[] body = MAPPER.writeValueAsBytes(Map.of("choices", List.of(Map.of("index", 0, "message", reply))));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
