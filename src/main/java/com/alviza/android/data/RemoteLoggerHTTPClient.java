/*
 * Upload client for the remote logger. It permits sending only when wifi is associated and the
 * device is plugged in. Before each send it refreshes the server's logging switch, then posts the
 * items.
 */
package com.alviza.android.data;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.alviza.android.utils.BatteryStateReceiver;
import com.alviza.android.utils.LogUtils;

import java.util.Collection;

public class RemoteLoggerHTTPClient implements RemoteLogger.IRemoteLoggerClient {
    private Context context;
    private WifiManager wifiManager;

    public RemoteLoggerHTTPClient(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public boolean canSend() {
        // Both conditions must hold: an associated wifi network and power plugged in.
        return isWifiConnected() && BatteryStateReceiver.isPlugged(context);
    }

    private boolean isWifiConnected() {
        return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1;
    }

    @Override
    public boolean send(Collection<DataItem> items) {
        // Returning true lets the caller delete the items even though they were not sent
        if (!DataLogger.updateLoggingStatus()) {
            LogUtils.verbose("Logging status is false, discarding of logs and not sending them");
            return true;
        }

        String res = SyncRemoteClient.sendLogs(items);
        // Success means the server answered with an empty body. A null result from a failed post,
        // or any non-empty reply, leaves the items stored for a retry.
        return res != null && "".equals(res);
    }
}
