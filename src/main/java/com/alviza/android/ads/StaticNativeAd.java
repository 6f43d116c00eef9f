/*
 * Base for one native ad: it holds an optional click listener and requires each subclass to
 * describe itself for click tracking.
 */
package com.alviza.android.ads;

public abstract class StaticNativeAd {

    private NativeEventListener listener;

    public NativeEventListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "<" + getClass().getSimpleName() + ">";
    }

    public interface NativeEventListener {
        void onAdClicked();
    }

    public abstract String getDescription();
}
