// Stand-in for Play services' GoogleAuthUtil (not served here): a token only for a Google account
// the device's AccountManager holds, derived from the account name and scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Play services throws IllegalStateException when getToken runs on the main thread. This stub
     * allows any thread and never throws UserRecoverableAuthException.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || scope == null) {
            throw new GoogleAuthException("Missing account or scope");
        }
        boolean held = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (accountName.equals(account.name)) {
                held = true;
                break;
            }
        }
        if (!held) {
            throw new GoogleAuthException("BadUsername");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }
}
