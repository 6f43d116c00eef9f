// Stand-in for Crashlytics' CrashlyticsListener (not served here): the callback interface only.
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
