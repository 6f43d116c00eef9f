/*
 * Empty common base type that the native ad network classes extend.
 */
package com.alviza.android.ads;

public abstract class CustomEventNative {
}
