/*
 * Empty abstract BroadcastReceiver base that adds no behavior of its own.
 */
package com.alviza.android.permissions;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {
}
