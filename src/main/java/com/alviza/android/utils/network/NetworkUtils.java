/*
 * Sends blocking HTTP GET and form-encoded POST requests through OkHttp, and checks whether the
 * device has a connected network. Each request builds a client from one shared base client, with a
 * 15-second connect timeout and a 30-second read timeout. The call runs on the calling thread, and
 * the response goes to checkResponse, which turns any non-2xx status into an HTTPException
 * carrying the code, message and body. httpGet catches that exception and returns the error body
 * as its result, while httpPost lets it propagate. Each response is closed in a finally block
 * through closeQuietly.
 */
package com.alviza.android.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.alviza.android.utils.LogUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {

    /**
     * Clients derived from this one through newBuilder share its connection pool and dispatcher,
     * so building one per request doesn't open a new pool each time.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public static OkHttpClient.Builder newClientBuilder() {
        return httpClient.newBuilder();
    }

    private static OkHttpClient createClient() {
        return buildClient(15, 30);
    }

    /**
     * Both values are in seconds: timeout covers connecting and socketTimeout covers each read.
     */
    private static OkHttpClient buildClient(int timeout, int socketTimeout) {
        return newClientBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(socketTimeout, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns the body for a 2xx status and the error body for any other status, so the return
     * value alone doesn't show which case happened. Failures in execute or in reading the body
     * still throw IOException.
     */
    public static String httpGet(String url) throws IOException {
        String content = null;
        OkHttpClient client = createClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            checkResponse(response);
            content = response.body().string();
        } catch (HTTPException e) {
            // the body of an error response, read by checkResponse, is returned as the content
            try {
                content = e.getBody();
            } catch (Exception ex) {
                LogUtils.error("Error in httpGet", e);
            }
        } finally {
            closeQuietly(response);
        }
        return content;
    }

    /**
     * Unlike httpGet, a non-2xx status throws from checkResponse, so a body is returned only on
     * success.
     */
    public static String httpPost(String url, List<Pair<String, String>> params) throws IOException {
        Response response = null;
        try {
            response = executePost(url, params);
            checkResponse(response);
            return response.body().string();
        } finally {
            closeQuietly(response);
        }
    }

    private static Response executePost(String url, List<Pair<String, String>> params) throws IOException {
        OkHttpClient client = createClient();
        FormBody.Builder builder = new FormBody.Builder();
        // Each pair becomes one form field, in list order, and a repeated key is sent as repeated
        // fields.
        for (Pair<String, String> param : params) {
            builder.add(param.first, param.second);
        }
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        return client.newCall(request).execute();
    }

    /**
     * The body is read here, before the caller's finally closes the response, so the exception can
     * carry the error text. After this the body is consumed and can't be read again.
     */
    protected static void checkResponse(Response response) throws IOException {
        if (!response.isSuccessful()) {
            HTTPException e = new HTTPException(response.code(), response.message(), response.body().string());
            LogUtils.silentLog("got error", e);
            throw e;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which gives false here.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() &&
                activeNetworkInfo.isConnected();
    }

    /**
     * Accepts null, so callers can pass a response that stayed unassigned because execute threw;
     * close errors are dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
