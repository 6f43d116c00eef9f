/*
 * Wraps ContentResolver.query so each call can be timed when the debug setting is on. A
 * RuntimeException it throws is rethrown with the Query.java frames stripped from its stack trace,
 * leaving the caller's frame on top. The Context overload fetches the resolver and delegates, so
 * its exceptions pass through cleanStackTrace twice, and the second pass finds nothing left to
 * remove.
 */
package com.alviza.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.alviza.android.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Query {

    /**
     * Fixed once at class load from the debug setting.
     */
    public static final boolean timingEnabled = Settings.isAlvizaDebug();

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {

        // isMainThreadCheckEnabled returns false, so this block is skipped. When it is enabled it
        // only logs and prints a stack trace, and the query still runs.
        if (isMainThreadCheckEnabled() && Looper.myLooper() == Looper.getMainLooper()) {
            LogUtils.error("Query running on main thread - " + uri + ", " + LogUtils.getCallerInfo(true));
            new RuntimeException("Query running on main thread").printStackTrace();
        }

        try {
            long start = System.currentTimeMillis();
            Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            if (timingEnabled) {
                LogUtils.verbose("CPlusTiming", (System.currentTimeMillis() - start) + "ms: Query over " + uri + " for " + selection);
            }

            return cursor;
        } catch (RuntimeException e) {
            throw cleanStackTrace(e);
        }
    }

    public static boolean isMainThreadCheckEnabled() {
        return false;
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {

        try {
            return query(context.getContentResolver(), uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            // A null context fails inside getContentResolver and is rethrown unchanged.
            if (context == null) {
                throw e;
            }
            throw cleanStackTrace(e);
        }
    }

    /**
     * Changes and returns the same exception object, so its type and message are kept; the message
     * is first logged to CrashlyticsPlus.
     */
    private static RuntimeException cleanStackTrace(RuntimeException e) {
        CrashlyticsPlus.log("Query cleaning exception " + e.getMessage());
        try {
            StackTraceElement[] elements = e.getStackTrace();
            List<StackTraceElement> traceElementList = new ArrayList<>(Arrays.asList(elements));

            Iterator<StackTraceElement> iterator = traceElementList.iterator();
            while (iterator.hasNext()) {
                // Frames are dropped by file name, so every Query.java frame goes. If rewriting
                // the trace throws, the exception is returned as it was.
                if ("Query.java".equals(iterator.next().getFileName())) {
                    iterator.remove();
                }
            }
            e.setStackTrace(traceElementList.toArray(new StackTraceElement[0]));
        } catch (Throwable ignored) {}
        return e;
    }
}
