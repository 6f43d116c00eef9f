package com.alviza.android.data;

import com.alviza.android.ContactsPlusBaseApplication;

/**
 * The sender and the storage RemoteLogger and its send service use.
 */
public class RemoteLoggerSettings {

    public static RemoteLogger.IRemoteLoggerClient getClient() {
        return new RemoteLoggerHTTPClient(ContactsPlusBaseApplication.getInstance());
    }

    public static RemoteLogger.IRemoteLoggerStorage getStorage() {
        return new RemoteLoggerDBStorage(ContactsPlusBaseApplication.getInstance());
    }
}
