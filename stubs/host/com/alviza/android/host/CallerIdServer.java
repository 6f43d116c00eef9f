// Stand-in for the caller-ID server: tells who a number belongs to from its own directory, to
// requests that carry a sign-in token.
package com.alviza.android.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerIdServer {
    private final Map<String, JSONObject> directory = new ConcurrentHashMap<>();
    /** Every request it was sent, as posted. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public void addIdentity(String number, String name, boolean spam, int spamReports) throws JSONException {
        directory.put(number, new JSONObject().put("name", name).put("spam", spam).put("spam_reports", spamReports));
    }

    void handle(HttpExchange exchange, String endpoint) throws IOException, JSONException {
        if (!"identify".equals(endpoint)) {
            Servers.reply(exchange, 404, "Not found");
            return;
        }
        JSONObject request = new JSONObject(Servers.formData(exchange));
        requests.add(request);
        if (!request.optString("token").startsWith("google-auth:")) {
            Servers.reply(exchange, 401, "{\"result\":\"error\",\"error\":\"unauthorized\"}");
            return;
        }
        // An unknown number gets an empty identity.
        JSONObject identity = directory.get(request.optString("phone"));
        Servers.reply(exchange, 200, identity != null ? identity.toString() : "{}");
    }
}
