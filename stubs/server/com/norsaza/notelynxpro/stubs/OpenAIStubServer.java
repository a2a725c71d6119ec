// Stand-in for OpenAI's chat completions server, for tests and the start command: HTTP on
// 127.0.0.1 at a free port. It refuses a request without a bearer key (401) and answers with the
// words of the last user message, one per line; a test may make it answer an error status instead.
package com.norsaza.notelynxpro.stubs;

import com.norsaza.notelynxpro.OpenAIAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class OpenAIStubServer {
    private static HttpServer server;
    private static volatile int failStatus;
    /** The last prompt received, for a test to read. */
    public static volatile String lastPrompt;

    /** Starts the server once and points the app's OpenAI address at it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/v1/chat/completions", OpenAIStubServer::handle);
            server.start();
        }
        System.setProperty(OpenAIAPI.URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions");
        failStatus = 0;
    }

    /** Makes the next answers carry this HTTP status (0 answers normally again). */
    public static void failWith(int status) {
        failStatus = status;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // Any non-blank key passes; the real service also rejects keys it does not know.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                send(exchange, 401, new JSONObject().put("error", new JSONObject().put("message", "No API key")));
            } else if (failStatus != 0) {
                send(exchange, failStatus, new JSONObject().put("error", new JSONObject().put("message", "Stub failure")));
            } else {
                JSONArray messages = new JSONObject(body).getJSONArray("messages");
                lastPrompt = messages.getJSONObject(messages.length() - 1).getString("content");
                String text = String.join("\n", lastPrompt.trim().split("\\s+"));
                send(exchange, 200, new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                        .put("index", 0).put("message", new JSONObject().put("role", "assistant").put("content", text)))));
            }
        } catch (Exception e) {
            // A bad body gets an empty object here, with no error message as the real service
            // sends.
            send(exchange, 400, new JSONObject());
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
