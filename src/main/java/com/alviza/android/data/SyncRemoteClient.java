/*
 * Static client for the backup server. Endpoint URLs are built once from the backup base URL,
 * while log uploads and the logging switch use the separate log base URL. Requests go through
 * post, which sends one "data" form field, times the call, and on IOException logs the failure,
 * records it with Settings.saveLastBackup and returns null. toJsonArray turns data items into the
 * JSON array used as a log payload.
 */
package com.alviza.android.data;

import android.util.Pair;

import com.alviza.android.Settings;
import com.alviza.android.utils.JSONUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.network.HTTPException;
import com.alviza.android.utils.network.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRemoteClient extends RemoteClient {
	/**
	 * Read once when the class loads; every endpoint below is this base followed by a path
	 * segment.
	 */
	public static final String baseUrl = Settings.getBackupBaseUrl();

	private static final String registerUrl = baseUrl + "register";
	private static final String checkUserUrl = baseUrl + "check-user";
	private static final String spaceUsedUrl = baseUrl + "space-used";
	private static final String devicesUrl = baseUrl + "devices";
	private static final String accountsUrl = baseUrl + "accounts";
	private static final String syncAccountUrl = baseUrl + "sync-account";
	private static final String deleteAccountUrl = baseUrl + "delete-account";
	private static final String upgradeUrl = baseUrl + "upgrade";
	private static final String inviteUrl = baseUrl + "invite";
	private static final String inviteStatusUrl = baseUrl + "invite-status";
	private static final String redeemUrl = baseUrl + "redeem";
	private static final String getCouponUrl = baseUrl + "get-coupon";
	private static final String getProductsUrl = baseUrl + "get-products";

	private static final String productsUrl = baseUrl + "products";
	private static final String products2Url = baseUrl + "products2";
	private static final String exportUrl = baseUrl + "export";

	private static final String refreshUrl = baseUrl + "refresh";
	private static final String refresh2Url = baseUrl + "refresh2";
	private static final String lockUrl = baseUrl + "lock";
	private static final String syncUrl = baseUrl + "sync";
	private static final String restoreUrl = baseUrl + "restore";
	private static final String restoreInitialUrl = baseUrl + "restore-initial";
	private static final String blobUrl = baseUrl + "blob";
	private static final String recycleBinUrl = baseUrl + "recycle-bin";
	private static final String waitingListUrl = baseUrl + "waiting-list";

	private static final String registerGcmUrl = baseUrl + "register-gcm";
    private static final String registerGmailUrl = baseUrl + "register-gmail";
	private static final String debugUrl = baseUrl + "debug";
	private static final String analyticsUrl = baseUrl + "analytics";
	private static final String analytics2Url = baseUrl + "analytics2";
	private static final String photoUrl = baseUrl + "photo";
	private static final String profileUrl = baseUrl + "profile";
	private static final String fbFriendsUrl = baseUrl + "fb-friends";
	private static final String pushTestUrl = baseUrl + "push-test";

    public static class SyncLockException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Returns the server's reply, or null when posting fails.
     */
    public static String sendLogs(Collection<DataItem> pending) {
        return postLogs(Settings.getLogBaseUrl() + "log", pending);
    }

    /**
     * True only when the body is exactly "true"; any other body, or an IOException, gives false.
     */
    public static boolean checkLogStatus() {
        try {
            return "true".equals(NetworkUtils.httpGet(Settings.getLogBaseUrl() + "log-status"));
        } catch (IOException ignored) {
        }

        return false;
    }

    /**
     * Asks the server to sync the user's data now; returns its answer, or null when the post fails.
     */
    public static String sync() {
        try {
            return post(syncUrl, "");
        } catch (HTTPException e) {
            logRequestError(syncUrl, e);
        }
        return null;
    }

    /**
     * Serializes the items and posts them; on HTTPException it logs the request, the re-serialized
     * data and the stack trace, then records the failure.
     */
    private static String postLogs(String url, Collection<DataItem> data) {
        try {
            JSONArray params = toJsonArray(data);
            return post(url, params.toString());
        } catch (HTTPException e) {
            logRequestError(url, e);
            logData(toJsonArray(data).toString());
            e.printStackTrace();
            Settings.saveLastBackup(System.currentTimeMillis(), "Couldn't communicate with server",
                    "Error posting data to server: " + e + "\n" +
                            " url: " + url + "\n");
        }

        return null;
    }

    /**
     * Wraps the payload as a single "data" parameter. The log line names the endpoint by its last
     * path segment, so ".../sync" is logged as "/sync", together with request size, response size
     * and elapsed milliseconds.
     */
    private static String post(String url, String data) {
        try {
            long start = System.currentTimeMillis();

            List<Pair<String, String>> params = new ArrayList<>(1);
            params.add(Pair.create("data", data));

            String res = NetworkUtils.httpPost(url, params);
            LogUtils.silentLog("API CALL " + url.substring(url.lastIndexOf("/")) + ": req size=" + data.length() + ", res size=" + res.length() + ", time took=" + (System.currentTimeMillis() - start));
            return res;
        } catch (IOException e) {
            logRequestError(url, e);
            logData(data);
            // Saves the failure time and message so it can be read back as the last backup
            // outcome.
            Settings.saveLastBackup(System.currentTimeMillis(), "Couldn't communicate with server",
		            "Error posting data to server: " + e + "\n" +
				            " url: " + url + "\n");
        }

        return null;
    }

    /**
     * Adds "_timestamp" in whole seconds and "_tag" to each item's JSON, so a timestamp of 1500 ms
     * becomes 1. Items whose bundle fails to convert, or whose extra fields cannot be added, are
     * left out of the array.
     */
    public static JSONArray toJsonArray(Collection<? extends DataItem> items) {
        JSONArray array = new JSONArray();
        for (DataItem item : items) {
            JSONObject inner = JSONUtils.bundleToJson(item.getData());

            if (inner != null) {
                try {
                    inner.put("_timestamp", item.getTimestamp() / 1000);
                    inner.put("_tag", item.getTag());
                } catch (JSONException e) {
                    continue;
                }

                array.put(inner);
            }
        }
        return array;
    }

    /**
     * Writes the payload to the log only when the debug setting is on.
     */
    public static void logData(String data) {
        if (Settings.isAlvizaDebug())
            LogUtils.log(1, "Data: " + data);
    }
}
