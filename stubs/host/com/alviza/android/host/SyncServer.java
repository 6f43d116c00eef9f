// Stand-in for the backup server's sync endpoint: counts the sync requests it gets and answers
// with the count.
package com.alviza.android.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncServer {
    public final AtomicInteger syncs = new AtomicInteger();

    void handle(HttpExchange exchange, String endpoint) throws IOException {
        if ("sync".equals(endpoint) && "POST".equals(exchange.getRequestMethod())) {
            Servers.formData(exchange);
            Servers.reply(exchange, 200, "{\"result\":\"ok\",\"syncs\":" + syncs.incrementAndGet() + "}");
        } else {
            Servers.reply(exchange, 404, "Not found");
        }
    }
}
