/*
 * IntentService base that can refuse to start work when base permissions are missing. When
 * enabled, each start command first checks the contacts and phone permissions (plus SMS if
 * requested) through the one-second cached check. On failure it stops the service instead of
 * queuing the intent.
 */
package com.alviza.android.permissions;

import android.app.IntentService;
import android.content.Intent;

import com.alviza.android.utils.LogUtils;

public abstract class BaseIntentService extends IntentService {

    private final boolean checkPermissions;
    private final boolean withSms;

    public BaseIntentService(String name, boolean checkPermissions) {
        this(name, checkPermissions, false);
    }

    public BaseIntentService(String name, boolean checkPermissions, boolean withSms) {
        super(name);
        this.checkPermissions = checkPermissions;
        this.withSms = withSms;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int ret;
        if (checkPermissions && !BasePermissionsUtil.checkBasePermissions(this, false, withSms, null)) {
            LogUtils.warn("stopping service " + getClass().getSimpleName() + " - missing base permissions");
            stopSelf();
            // Not sticky, so the system does not restart the service; the intent never reaches the
            // worker thread.
            ret = START_NOT_STICKY;
        } else ret = super.onStartCommand(intent, flags, startId);
        return ret;
    }
}
