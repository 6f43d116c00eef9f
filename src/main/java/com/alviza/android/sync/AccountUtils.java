/*
 * Finds the first account of a given type. When none exists, it asks AccountManager to add one and
 * can switch automatic sync on or off for the "com.alviza.android.social_sync" authority once the
 * account is there. addAccount completes asynchronously, so getAccount re-queries at once and
 * returns null if the new account is not visible yet. The callback that sets the sync flag runs
 * later on its own.
 */
package com.alviza.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.alviza.android.utils.LogUtils;

import java.io.IOException;

public class AccountUtils {
    /**
     * Still requests an account when none exists, but passes no callback, so the sync flag is
     * never touched.
     */
    public static Account getAccount(Context context, String type) {
        return getAccount(context, type, false, false);
    }

    public static Account getAccount(Context context, String type, boolean setup, final boolean enableSync) {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(type);
        if (accounts.length == 0) {
            // Here setup becomes setupAccount's toast flag, which decides whether a callback is
            // passed at all and so whether the sync flag is ever set.
            setupAccount(context, manager, type, setup, enableSync);
            accounts = manager.getAccountsByType(type);
            if (accounts.length == 0)
                return null;
        }
        return accounts[0];
    }

    private static void setupAccount(final Context context, AccountManager manager, final String type, boolean toast, final boolean enableSync) {
        Account[] accounts = manager.getAccountsByType(type);
        if (accounts.length == 0) {
            AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle result = future.getResult();
                        result.keySet();
                        LogUtils.verbose("account added: " + result);
                        Account[] accounts = AccountManager.get(context.getApplicationContext()).getAccountsByType(type);
                        // accounts[0] throws ArrayIndexOutOfBoundsException if no account of this
                        // type is visible after the add; that is caught and logged below.
                        ContentResolver.setSyncAutomatically(accounts[0], "com.alviza.android.social_sync", enableSync);
                    } catch (OperationCanceledException e) {
                        LogUtils.error("addAccount was canceled");
                    } catch (IOException | ArrayIndexOutOfBoundsException | AuthenticatorException e) {
                        LogUtils.error("addAccount failed: ", e);
                    }
                }
            };

            // With a null activity, AccountManager does not start the authenticator's screen
            // itself but returns its intent in the result bundle.
            Activity activity = context instanceof Activity ? (Activity) context : null;
            manager.addAccount(type, null, null, null, activity, toast ? callback : null, null);
        } else if (toast) {
            ContentResolver.setSyncAutomatically(accounts[0], "com.alviza.android.social_sync", enableSync);
        }
    }
}
