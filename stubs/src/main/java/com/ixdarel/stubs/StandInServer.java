package com.ixdarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the stand-ins for the games' servers (the real ones can't be had): an in-memory HTTP server on
 * 127.0.0.1, on a free port, that reads each form POST and answers with the JSON text that answer() computes.
 * Requests are answered one at a time, so subclasses need no locking of their own.
 */
public abstract class StandInServer {

    private final HttpServer server;

    protected StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of one of this server's scripts, e.g. url("sm_v1.php"). */
    public String url(String script) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + script;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The JSON answer to one request, from the script's name (the path without its "/") and the form's fields;
     * null when the script or its mode is unknown.
     */
    protected abstract String answer(String script, Map<String, String> form);

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        String json;
        synchronized (this) {
            json = answer(exchange.getRequestURI().getPath().substring(1), form);
        }
        byte[] bytes = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(json == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
