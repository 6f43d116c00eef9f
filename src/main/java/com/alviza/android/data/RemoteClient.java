/*
 * Base for server clients. It owns one static Volley queue with a retry policy, and it provides
 * helpers that check connectivity, classify server replies as errors and log failed requests.
 * AuthenticatedRequest posts a JSON payload built from a Bundle plus the user's credentials as a
 * single "data" form field, and it returns the body as a string. Responses are cached under a key
 * that includes the payload.
 */
package com.alviza.android.data;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.JSONUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.UserUtils;
import com.alviza.android.utils.network.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteClient {
    /**
     * Volley policy: 10000 ms initial timeout, 2 retries, backoff multiplier 1, so every attempt
     * gets the same 10 s.
     */
    protected static final RetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 2, 1);
    /**
     * Disk cache capped at 5*1024*1024 bytes, i.e. 5 MiB.
     */
    protected static RequestQueue requestQueue = Volley.newRequestQueue(ContactsPlusBaseApplication.getInstance(), new HurlStack(),
            5*1024*1024);

    static {
        requestQueue.start();
    }

    /**
     * Returns false and logs the skipped source when the device reports no network.
     */
    protected static boolean checkNetwork(String source) {
        if (!NetworkUtils.isNetworkAvailable(ContactsPlusBaseApplication.getInstance())) {
            LogUtils.verbose("skipping " + source + " - no network connection");
            return false;
        }

        return true;
    }

    /**
     * A reply counts as an error when it is null, starts with "Error", equals "Not found", or is
     * empty while allowEmpty is false. A JSON reply also counts when its "result" is "error".
     * Example: "{\"result\":\"error\"}" is true, while a plain "ok" fails JSON parsing and yields
     * false.
     */
    protected static boolean isErrorResponse(String source, String res, boolean allowEmpty) {
        if (res == null || res.startsWith("Error") || "Not found".equals(res) ||
                (!allowEmpty && "".equals(res))) {
            LogUtils.error("Error response from " + source + ": " + res);
            LogUtils.backupLog("Error response from " + source + ": " + res);
            return true;
        }

        try {
            JSONObject jsonResponse = new JSONObject(res);
            if ("error".equals(jsonResponse.optString("result"))) {
                LogUtils.error("Error response from " + source + ": " + res);
                LogUtils.backupLog("Error response from " + source + ": " + res);
                return true;
            }
        } catch (JSONException ignored) {
        }

        return false;
    }

    public static void clearCache() {
        requestQueue.getCache().clear();
    }

    protected static void logRequestError(String source, Throwable e) {
        // The verbose log with the throwable is written only when a network is present; the
        // summary lines are always written.
        boolean connected = checkNetwork(source);
        if (connected) {
            LogUtils.verbose("Error in request: " + source, e);
        }

        LogUtils.error("Error in request: " + e.getClass() + ", " + e.getMessage());
        LogUtils.error("Has network: " + connected);

        WifiManager w = (WifiManager) ContactsPlusBaseApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        // Wifi counts only if enabled and associated with a network, since getNetworkId returns -1
        // when not associated.
        boolean wifi = w.isWifiEnabled() && w.getConnectionInfo().getNetworkId() != -1;
        LogUtils.error("Has wifi: " + wifi);
    }

    public static class AuthenticatedRequest extends Request<String> {
        private JSONObject jsonParams;
        private final Response.Listener<String> listener;

        @Override
        protected void deliverResponse(String response) {
            deliverString(response);
        }

        /**
         * Throws InstantiationException when no credentials are available, so no request is built
         * without a token.
         */
        public AuthenticatedRequest(String url, Bundle params, Response.Listener<String> listener, Response.ErrorListener errorListener) throws InstantiationException, JSONException {
            super(Method.POST, url, errorListener);

            this.listener = listener;
            this.jsonParams = JSONUtils.bundleToJson(params);

            Pair<String,String> creds = UserUtils.getGoogleCredentials();
            if (creds == null) {
                LogUtils.warn("Couldn't get google credentials for request");
                throw new InstantiationException("Couldn't get google credentials for request");
            }

            // A uid is added only for ids prefixed "facebook:"; other accounts send just the
            // token.
            if (creds.first.startsWith("facebook:"))
                this.jsonParams.put("uid", creds.first);

            // org.json's put with a null value removes the key, so any "device_id" copied from
            // params is dropped.
            this.jsonParams.put("device_id", null);
            this.jsonParams.put("token", creds.second);
            this.jsonParams.put("version", 10);

            // Caching works because getCacheKey mixes the payload into the key.
            this.setShouldCache(true);
            this.setRetryPolicy(retryPolicy);
        }

        /**
         * The whole JSON payload travels as one form field named "data".
         */
        @Override
        public Map<String, String> getParams() {
            HashMap<String,String> body = new HashMap<String, String>();
            body.put("data", jsonParams.toString());
            return body;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String parsed;
            try {
                // Decodes with the charset parsed from the headers when a Content-Type header
                // exists, otherwise with UTF-8. The cache entry comes from the response's cache
                // headers.
                parsed = response.headers.get("Content-Type") != null ?
                        HttpHeaderParser.parseCharset(response.headers) : "UTF-8";
                Response<String> s = Response.success(new String(response.data, parsed),
                        HttpHeaderParser.parseCacheHeaders(response));
                return s;
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        /**
         * deliverResponse routes through this protected hook, so subclasses can change how the
         * string reaches the listener.
         */
        protected void deliverString(String response) {
            listener.onResponse(response);
        }

        @Override
        public String getCacheKey() {
            // Every request posts to the same URL, so the payload makes the key unique
            return super.getCacheKey() + "?data=" + jsonParams.toString();
        }
    }
}
