/*
 * Stand-in for the app's backend (a server that can't be had here): a small HTTP server on
 * 127.0.0.1 with the three paths the app posts to. It keeps registered tokens with their role
 * and device_eui, drops revoked ones, keeps each reading, answers each request with a JSON
 * object made from what it stored, and prints each request's path and body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    private final HttpServer server;
    public final String url;
    // token -> the body it was registered with (token, type, os, role, device_eui)
    public final Map<String, JSONObject> tokens = new LinkedHashMap<>();
    // the bodies posted to the webhook, oldest first
    public final List<JSONObject> readings = new ArrayList<>();
    // the bodies posted to revoke, oldest first
    public final List<JSONObject> revoked = new ArrayList<>();

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("backend: " + path + " " + body);
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(body);
            synchronized (this) {
                if (path.equals("/api/v1/user/device/token/register")) {
                    tokens.put(request.optString("token"), request);
                    answer.put("registered", request).put("tokens", tokens.size());
                } else if (path.equals("/api/v1/user/device/token/revoke")) {
                    revoked.add(request);
                    answer.put("revoked", tokens.remove(request.optString("token")) != null).put("tokens", tokens.size());
                } else if (path.equals("/webhook/v1/mountaineering")) {
                    readings.add(request);
                    answer.put("device_eui", request.opt("device_eui")).put("readings", readings.size());
                } else {
                    code = 404;
                    answer.put("error", "no such path: " + path);
                }
            }
        } catch (JSONException e) {
            code = 400;
            answer = new JSONObject();
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** The readings whose data holds this key, oldest first. */
    public synchronized List<JSONObject> readings(String key) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject reading : readings) {
            JSONObject data = reading.optJSONObject("data");
            if (data != null && data.has(key)) {
                found.add(reading);
            }
        }
        return found;
    }
}
