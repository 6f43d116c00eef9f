package android.net;

import android.os.RemoteException;

/**
 * Wraps the remote service. Each call turns a RemoteException into a neutral result instead of
 * throwing it.
 */
public class ConnectivityManager {
    private IConnectivityManager mService;

    /**
     * Returns the active network info, or <code>null</code> if the service call fails.
     */
    public NetworkInfo getActiveNetworkInfo() {
        try {
            return mService.getActiveNetworkInfo();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Returns the network info for the given network type, or <code>null</code> if the service call fails.
     * @param networkType The type of network you want to report on
     */
    public NetworkInfo getNetworkInfo(int networkType) {
        try {
            return mService.getNetworkInfo(networkType);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Returns whether the active connection is metered, or {@code false} if the service call fails.
     */
    public boolean isActiveNetworkMetered() {
        try {
            return mService.isActiveNetworkMetered();
        } catch (RemoteException e) {
            // A failed call returns the same value as an unmetered network, so callers cannot tell
            // the two apart.
            return false;
        }
    }
}
