// Stand-in for Play services' wearable MessageEvent (not served here): a message's path.
package com.google.android.gms.wearable;

/**
 * Play services declares MessageEvent as an interface that also gives the payload and the sending
 * node; this class keeps only the path.
 */
public class MessageEvent {
    private final String path;

    public MessageEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
