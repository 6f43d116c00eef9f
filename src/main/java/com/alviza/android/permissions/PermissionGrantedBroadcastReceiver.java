/*
 * Delivers deferred permission-granted callbacks. BasePermissionsUtil queues (permission,
 * listener) pairs in a shared static list. A broadcast carrying permission group names under
 * "permissions" is handled on a new thread, which joins each group's permission string with
 * commas. Then, holding the list's lock, it runs and removes every pending listener whose
 * permission occurs in that text.
 */
package com.alviza.android.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.alviza.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PermissionGrantedBroadcastReceiver extends BroadcastReceiver{

    /**
     * Guarded by its own monitor in both registration and delivery; pairs stay until a matching
     * grant arrives.
     */
    private static final List<Pair<String, BasePermissionsUtil.PermissionGrantedListener>> pendingListeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        final ArrayList<String> permissions = intent.getStringArrayListExtra("permissions");
        if (permissions == null || permissions.isEmpty()) {
            LogUtils.warn("got groupsNames broadcast w/o info");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder permissionsNames = new StringBuilder();
                for (String name : permissions) {
                    if(permissionsNames.length() > 0) permissionsNames.append(",");
                    // Each name must be a PermissionGroup constant name, or valueOf throws and the
                    // thread ends.
                    permissionsNames.append(PermissionGroup.valueOf(name).permissionsString);
                }

                String perms = permissionsNames.toString();
                LogUtils.verbose("permissions granted: " + perms);
                synchronized (pendingListeners) {
                    Iterator<Pair<String, BasePermissionsUtil.PermissionGrantedListener>> pendingIterator =
                            pendingListeners.iterator();
                    Set<Pair<String, BasePermissionsUtil.PermissionGrantedListener>> listeners
                            = new HashSet<>();
                    while (pendingIterator.hasNext()) {
                        Pair<String, BasePermissionsUtil.PermissionGrantedListener> next =
                                pendingIterator.next();
                        // Substring match on the joined text: with "A,B", a listener for "A" or
                        // for "B" fires.
                        if (perms.contains(next.first)) {
                            // A pair equal to one already handled in this pass is skipped and
                            // stays pending.
                            if (listeners.add(next)) {
                                LogUtils.verbose("found listener for permission " + next.first + " " + next.second);
                                // Runs on the worker thread while the list's lock is held.
                                next.second.onPermissionGranted();
                                pendingIterator.remove();
                            }
                        }
                    }
                    listeners.clear();
                    LogUtils.verbose("finished handling permissions granted: " + perms);
                }
            }
        }).start();
    }

    public static void registerListener(String permission, BasePermissionsUtil.PermissionGrantedListener listener) {
        synchronized (pendingListeners) {
            pendingListeners.add(Pair.create(permission, listener));
        }
    }
}
