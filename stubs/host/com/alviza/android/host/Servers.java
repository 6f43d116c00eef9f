// Stand-in for the maker's servers (caller ID, event log, backup sync): one HTTP server on this
// machine's loopback address, each service answering from its own data.
package com.alviza.android.host;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Servers {
    private static HttpServer server;
    public static volatile CallerIdServer callerId;
    public static volatile LogServer log;
    public static volatile SyncServer sync;

    /**
     * Starts the server once per process, gives each service fresh data and points the app's
     * server settings at it.
     */
    public static synchronized void start(Context context) throws IOException {
        callerId = new CallerIdServer();
        log = new LogServer();
        sync = new SyncServer();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/", Servers::route);
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        context.getSharedPreferences("backup-prefs", Context.MODE_PRIVATE).edit()
                .putString("callerIdUrl", base + "/callerid/identify")
                .putString("logBaseUrl", base + "/log/")
                .putString("backupBaseUrl", base + "/backup/")
                .commit();
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/callerid/")) callerId.handle(exchange, path.substring(10));
            else if (path.startsWith("/log/")) log.handle(exchange, path.substring(5));
            else if (path.startsWith("/backup/")) sync.handle(exchange, path.substring(8));
            else reply(exchange, 404, "Not found");
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /** The "data" field of a form-encoded POST, or null. */
    static String formData(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        for (String field : body.toString("UTF-8").split("&")) {
            if (field.startsWith("data=")) return URLDecoder.decode(field.substring(5), "UTF-8");
        }
        return null;
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
