// Stand-in for the event-log server: says whether logging is on and keeps the events it is sent;
// taken down, it answers 503 to everything.
package com.alviza.android.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LogServer {
    public volatile boolean loggingOn;
    public volatile boolean down;
    public final List<String> eventTags = new CopyOnWriteArrayList<>();

    void handle(HttpExchange exchange, String endpoint) throws IOException, JSONException {
        if (down) {
            Servers.reply(exchange, 503, "down for maintenance");
        } else if ("log-status".equals(endpoint)) {
            Servers.reply(exchange, 200, String.valueOf(loggingOn));
        } else if ("log".equals(endpoint) && "POST".equals(exchange.getRequestMethod())) {
            JSONArray events = new JSONArray(Servers.formData(exchange));
            for (int i = 0; i < events.length(); i++) {
                eventTags.add(events.getJSONObject(i).getString("_tag"));
            }
            // Taken in: an empty answer.
            Servers.reply(exchange, 200, "");
        } else {
            Servers.reply(exchange, 404, "Not found");
        }
    }
}
