/*
 * Resolves a phone number to a caller identity, taking a cached row from CallerIdDBHelper first
 * and otherwise asking the remote caller ID service. For the remote path, lookupIdentity runs an
 * AsyncTask in which fetchRemoteIdentity posts the number through requestJson and stores the JSON
 * reply in the database. The background task then turns that reply into an Identity. Results reach
 * the caller by setting result on an OnIdentifyDone and then calling its run method.
 */
package com.alviza.android.callerid;

import android.os.AsyncTask;
import android.os.Bundle;

import com.android.volley.toolbox.RequestFuture;
import com.alviza.android.Settings;
import com.alviza.android.data.RemoteClient;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerIdRemoteClient extends RemoteClient {
    /**
     * Blocks until the request finishes or times out, so it has to run off the main thread.
     * storeIdentity skips null and error replies, and the JSON is returned to the caller
     * unchanged.
     */
    public static JSONObject fetchRemoteIdentity(String number) {
        if (!Settings.isCallerIdEnabled()) return null;

        Bundle params = new Bundle();
        params.putString("phone", number);

        JSONObject info = requestJson(Settings.getCallerIdUrl(), params);
        CallerIdDBHelper.getInstance().storeIdentity(number, info);

        return info;
    }

    public static void lookupIdentity(final String number, final OnIdentifyDone listener) {
        // Any stored row ends the lookup without a network request, even a blank one, which yields
        // a null result. On this path, and when caller ID is disabled, run() executes on the
        // calling thread.
        CallerIdDBHelper.Identity fromCache = CallerIdDBHelper.getInstance().queryIdentity(number);
        if (fromCache != null) {
            listener.result = !fromCache.isBlank() ? fromCache : null;
            listener.run();
            return;
        }

        if (!Settings.isCallerIdEnabled()) {
            listener.result = null;
            listener.run();
            return;
        }

        (new AsyncTask<Void, Void, CallerIdDBHelper.Identity>() {
            @Override
            protected CallerIdDBHelper.Identity doInBackground(Void[] params) {
                return identifyInBackground(params);
            }

            @Override
            protected void onPostExecute(CallerIdDBHelper.Identity identity) {
                deliverResult(identity);
            }

            protected CallerIdDBHelper.Identity identifyInBackground(Void[] params) {
                JSONObject info = fetchRemoteIdentity(number);

                // A missing reply, or one with a result or error key, gives null. Otherwise the
                // Identity constructor applies the user whitelist.
                return info != null && !info.has("result") && !info.has("error") ? new CallerIdDBHelper.Identity(number, info.optString("name"),
                        info.optBoolean("spam"), info.optInt("spam_reports")) : null;
            }

            protected void deliverResult(CallerIdDBHelper.Identity identity) {
                // onPostExecute runs on the main thread, so the listener's run() happens there on
                // this path. Blank identities are reported as null, as on the cache path.
                listener.result = identity != null && identity.isBlank() ? null : identity;
                listener.run();
            }
        }).execute();
    }

    private static JSONObject requestJson(String path, Bundle post) {
        if (!checkNetwork(path)) {
            return null;
        }

        JSONObject result = null;
        String response = "";
        try {
            RequestFuture<String> requestFuture = RequestFuture.newFuture();
            RemoteClient.AuthenticatedRequest request = new RemoteClient.AuthenticatedRequest(path, post, requestFuture, requestFuture);
            requestQueue.add(request);

            // Waits at most 10 seconds. A timeout, an interruption or a failed request lands in
            // the catch below and leaves the result null.
            response = requestFuture.get(10, TimeUnit.SECONDS);

            if (isErrorResponse(path, response, false)) {
                return null;
            }

            result = new JSONObject(response);
        } catch (InstantiationException | JSONException | InterruptedException | ExecutionException | TimeoutException | OutOfMemoryError e) {
            logRequestError(path, e);
        }
        return result;
    }

    /**
     * Callers subclass this and read result inside run(); lookupIdentity sets result immediately
     * before each call to run().
     */
    public static abstract class OnIdentifyDone implements Runnable {
        protected CallerIdDBHelper.Identity result;
    }
}
