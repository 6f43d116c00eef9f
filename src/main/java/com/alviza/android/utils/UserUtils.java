/*
 * Gathers identifiers for the current user and device, builds them into a cached Bundle, obtains
 * Google ID-token credentials, and reports authentication failures to analytics. Three static
 * fields cache the user info bundle, the advertising ID and the signed-in account name, and
 * nothing in this class resets them. getUserInfo pulls from most of the other getters and salts
 * and hashes device and account identifiers with MD5 before storing them. getGoogleCredentials
 * chains findGoogleAccountName and getGoogleIdToken, and any failure on that path goes through
 * logAuthError.
 */
package com.alviza.android.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.Settings;
import com.alviza.android.permissions.BasePermissionsUtil;
import com.alviza.android.utils.analytics.Analytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class UserUtils {

	private static Bundle userInfoBundle;
	private static String advertisingId;
    private static String googleAccountName;

    /**
     * Returns the stored unique ID, or generates a random UUID on first use and persists it so
     * later calls return the same value.
     */
    public static String getOrCreateUserId() {
        String userId = Settings.getUniqueId();
		if (userId == null) {
			userId = UUID.randomUUID().toString();
            Settings.setUniqueId(userId);
		}
		return userId;
	}

	/**
	 * The same salt goes on both sides of the input, so equal inputs always give equal hashes and
	 * can be matched across calls.
	 */
	private static String hashUserId(String userId) {
		return SimpleCrypto.md5("HASH_SALT" + userId + "HASH_SALT");
	}
	
    /**
     * Returns null when READ_PHONE_STATE is not granted, when the telephony service is missing, or
     * when the device reports no ID.
     */
    @SuppressLint("HardwareIds")
    public static String getHashedDeviceId() {
        if (!BasePermissionsUtil.checkPermissions(getAppContext(), null, new String[]{Manifest.permission.READ_PHONE_STATE})) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String uuid = null;
        if (tm != null) {
            String deviceId = tm.getDeviceId();
            uuid = deviceId == null ? null : hashUserId(deviceId);
        }
		return uuid;
	}

    /**
     * Only a non-null ID is cached, so a failed or empty lookup is retried on the next call. The
     * Play services lookup blocks, so the calling thread matters; any exception is caught and only
     * its class is logged.
     */
    public static String getAdvertisingId() {
        if (advertisingId != null) {
            return advertisingId;
        }

        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getAppContext());
            if (adInfo != null) {
                advertisingId = adInfo.getId();
            }
        } catch (Exception e) {
            LogUtils.error("Couldn't get IDFA: " + e.getClass());
        }

        return advertisingId;
    }

    private static String getFacebookId() {
        // -1 is the "not stored" marker and maps to null.
        long facebookId = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getLong("userFacebookId", -1);
        return (facebookId == -1 ? null : String.valueOf(facebookId));
    }

    private static String getGooglePlusId() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("userGPlusId", null);
    }

    /**
     * Returns an empty list when no account of the given type exists.
     */
    public static Collection<String> getAccountNames(String type) {
		List<String> accountsNames = new ArrayList<>();
		AccountManager accountManager = AccountManager.get(getAppContext());
		Account[] accounts = accountManager.getAccountsByType(type);
		for (Account account : accounts) {
            accountsNames.add(account.name);
        }
		return accountsNames;
	}

    public static String getUserName() {
        return Settings.getUserSocialName();
    }

    /**
     * A null from Settings is not cached, so the lookup repeats until a value is stored; once
     * non-null, the first value sticks for the life of the process.
     */
    public static String getCachedGoogleAccount() {
        if (googleAccountName == null) {
            googleAccountName = Settings.getSignedInAccount();
        }
        return googleAccountName;
    }

    /**
     * Yields (accountName, "google-auth:" + token), or null after logging when either the account
     * name or the token is empty.
     */
    public static Pair<String,String> getGoogleCredentials() {
        String name = findGoogleAccountName();

        if (TextUtils.isEmpty(name)) {
            logAuthError(new AuthenticatorException("No google account"), "getGoogleCredentials");
            return null;
        }

        String token = getGoogleIdToken("google-auth", name);

        if (TextUtils.isEmpty(token)) {
            logAuthError(new AuthenticatorException("No token"), "getGoogleCredentials");
            return null;
        }
        return Pair.create(name, token);
    }

    /**
     * A non-null prefix is joined with a colon, so prefix "google-auth" and token T give
     * "google-auth:T"; a null prefix returns T unchanged. Every caught failure is logged and
     * produces null.
     */
    public static String getGoogleIdToken(String tokenPrefix, String accountName) {
        try {
            String idToken = GoogleAuthUtil.getToken(getAppContext(),
                    accountName, "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");

            return (tokenPrefix != null ? tokenPrefix + ":" : "") + idToken;

        } catch (UserRecoverableAuthException e) {
            logAuthError(e, "getGoogleIdToken");
        } catch (GoogleAuthException | NoSuchFieldError e) {
            logAuthError(e, "getGoogleIdToken");
        } catch (IOException e) {
            logAuthError(e, "getGoogleIdToken");
        }
        return null;
    }


    /**
     * Settings.getTimestamp defaults to 0, so the first failure of a method is always reported.
     * The timestamp is marked before the event is built, so the next week's window starts now. The
     * event is sent about a second later by Analytics, which is why parameters can still be
     * chained on after createEventParams returns. Local logging happens on every call, whatever
     * the rate limit.
     */
    public static void logAuthError(Throwable e, String method) {
        long last_error_tracked = Settings.getTimestamp(method, 0L);
        // report each failing method to analytics at most once a week
        if (System.currentTimeMillis() - last_error_tracked > 1000L * 60 * 60 * 24 * 7) {
            Settings.markTimestamp(method);
            // Guards allow a null Throwable, reporting "N/A" for both name and message.
            String error = (e != null && e.getClass() != null ? e.getClass().getSimpleName() : "N/A");
            String message = (e != null ? e.getMessage() : "N/A");
            Analytics.createEventParams(null, "Sign in", "Sign in", "Authentication failed")
                    .addParam("method", method)
                    .addParam("error", error)
                    .addParam("gps", getGmsVersionCode(null) + "")
                    .addParam("message", message)
                    .addParam("account-type", (Settings.getSignedInAccount() != null ? "signed-in" : "not-siged-in"));
        }

        LogUtils.error("Auth error - " + method + " - " + e);
        LogUtils.warn("Auth error - " + method, e);
    }

    /**
     * Returns null without GET_ACCOUNTS. A cached name that is empty or starts with "facebook" is
     * replaced by the first "com.google" account, but that fallback is returned only and not
     * written back to the cache.
     */
    public static String findGoogleAccountName() {
        Context context = getAppContext();

        if (!BasePermissionsUtil.checkPermissions(context, null, new String[]{Manifest.permission.GET_ACCOUNTS})) {
            return null;
        }

        String cachedGoogleAccount = getCachedGoogleAccount();
        if (TextUtils.isEmpty(cachedGoogleAccount) || cachedGoogleAccount.startsWith("facebook")) {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType("com.google");
            if (accounts.length == 0) {
                return null;
            } else {
                cachedGoogleAccount = accounts[0].name;
            }
        }
        return cachedGoogleAccount;
    }

    /**
     * Synchronized because it both reads and rebuilds the shared static bundle. A cached bundle is
     * reused if it already holds backup_user_id, or if there is still no account to add. So a
     * bundle built before sign-in is rebuilt from scratch once an account name appears, and is
     * then kept for good.
     */
    public static synchronized Bundle getUserInfo() {
        String account = getCachedGoogleAccount();

        // if user id was stored in the bundle previously, don't add any additional information
        if (userInfoBundle != null && (userInfoBundle.containsKey("backup_user_id") || TextUtils.isEmpty(account))) {
            return userInfoBundle;
        }

        // A new bundle replaces the old one before filling, so stale keys never carry over into
        // the rebuilt set.
        userInfoBundle = new Bundle();

        String userId = getOrCreateUserId();
        String userName = getUserName();
        String deviceId = getHashedDeviceId();
        String adId = getAdvertisingId();
        String fbId = getFacebookId();
        String gPlusId = getGooglePlusId();
        Collection<String> accountsNames = getAccountNames("com.google");

        // The uid key is always set; the other optional fields are added only when non-empty.
        putUserInfo("uid", userId);
        if (!TextUtils.isEmpty(userName)) {
            putUserInfo("name", userName);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            putUserInfo("deviceid", deviceId);
        }
        if (!TextUtils.isEmpty(adId)) {
            putUserInfo("ads_id", adId);
        }
        if (!TextUtils.isEmpty(fbId)) {
            putUserInfo("fbid", fbId);
        }
        if (!TextUtils.isEmpty(gPlusId)) {
            putUserInfo("gplusid", gPlusId);
        }
        if (!TextUtils.isEmpty(account)) {
            putUserInfo("backup_user_id", hashUserId(account));
        }
        if (!accountsNames.isEmpty()) {
            // Each Google account name is hashed in iteration order into a parallel array, so
            // index i holds the hash of the i-th returned account.
            String[] hashedAccounts = new String[accountsNames.size()];
            int index = 0;
            for (String accountName : accountsNames) {
                hashedAccounts[index] = hashUserId(accountName);
                index++;
            }
            userInfoBundle.putStringArray("accounts", hashedAccounts);
        }
        putUserInfo("versionName", getAppVersionName());
        putUserInfo("os_version", Build.VERSION.RELEASE);

        return userInfoBundle;
    }

    /**
     * Writes into the current static bundle, so it must only run after getUserInfo has assigned a
     * new one. An ArrayIndexOutOfBoundsException from the bundle drops just that key.
     */
    private static void putUserInfo(String key, String value) {
        try {
            userInfoBundle.putString(key, value);
        } catch (ArrayIndexOutOfBoundsException e) {}
    }


    /**
     * Falls back to "?" if the package lookup fails.
     */
    public static String getAppVersionName() {
        String versionName;
        try {
            PackageManager packageManager = getAppContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getAppContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.log(0, "Package name not found " + e);
            versionName = "?";
        }
        return versionName;
    }

    /**
     * A null context uses the application context. Returns -1 when Google Play services is not
     * installed.
     */
    public static int getGmsVersionCode(Context context) {
        int version = -1;
        if (context == null) {
            context = getAppContext();
        }
        try {
            version = context.getPackageManager().getPackageInfo("com.google.android.gms",0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }


    private static Context getAppContext() {
        return ContactsPlusBaseApplication.getInstance();
    }
}
