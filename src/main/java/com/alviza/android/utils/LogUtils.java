/*
 * Sends app messages to logcat through two central log methods that map a numeric priority to an
 * android.util.Log level, pass error-level entries on to CrashlyticsPlus and, when a writer is
 * set, copy each entry to it. The verbose, info, warn and error helpers fix the priority, and
 * their tagless overloads use the Contacts+ tag. Other helpers turn cursors, intents and bundles
 * into text logged at verbose level, and getCallerInfo names a stack frame. persistLog appends
 * timestamped lines to an app-private file that is cut back once it passes 10 MiB, and Timing
 * gathers lap times into one entry.
 */
package com.alviza.android.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.network.NetworkUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

public class LogUtils {

    /**
     * When non-null, each call to the two central log methods also appends one tab-separated line
     * to it: the Date text, the numeric priority, the tag, then ': ' and the message. Exceptions
     * go only to logcat.
     */
    private static PrintWriter logWriter;

    public static void verbose(String message) {
        log(4, message);
    }

    public static void verbose(String tag, String message) {

        log(tag, 4, message);
    }

    public static void verbose(String message, Throwable exception) {

        log(4, message, exception);
    }

    public static void verbose(Class<?> caller, String message) {

        // Priority -1 falls to the default branch, so this logs at verbose level under the default
        // tag, with the caller's simple class name in front.
        log(caller, -1, message);
    }

    /**
     * Prefixes the message with the class's simple name, so Foo and "started" become "Foo:
     * started". A null class leaves the message unchanged.
     */
    public static void log(Class<?> clazz, int level, String message) {

        if (clazz != null) {
            message = clazz.getSimpleName() + ": " + message;
        }

        log(level, message);
    }

    public static void silentLog(String message) {
    }

    public static void silentLog(String message, Exception exception) {
    }

    public static void info(String message) {

        log(2, message);
    }

    public static void error(String message) {

        log(0, message);
    }

    public static void error(String tag, String message) {

        log(tag, 0, message);
        CrashlyticsPlus.log(message);
    }

    public static void error(String message, Throwable exception) {

        log(0, message, exception);
    }

    public static void warn(String message) {

        log(1, message);
    }

    public static void warn(String message, Throwable exception) {

        log(1, message, exception);
    }

    public static void log(int priority, String message, Throwable exception) {

        log("Contacts+", priority, message, exception);
    }

    // priority: 0 = error, 1 = warn, 2 = info, 3 = debug, anything else = verbose
    public static void log(String tag, int priority, String message, Throwable exception) {

        switch (priority) {
            case 0:
                Log.e(tag, message, exception);
                // Only error-level entries also reach CrashlyticsPlus, here with the exception
                // attached.
                CrashlyticsPlus.logException(message, exception);
                break;
            case 1:
                Log.w(tag, message, exception);
                break;
            case 2:
                Log.i(tag, message, exception);
                break;
            case 3:
                Log.d(tag, message, exception);
                break;
            default:
                Log.v(tag, message, exception);
        }

        if (logWriter != null) {
            logWriter.append(new Date() + "\t" + priority + "\t" + tag + "\t: " + message + "\n");
        }
    }

    public static void log(int priority, String message) {
        log("Contacts+", priority, message);
    }

    // priority: 0 = error, 1 = warn, 2 = info, 3 = debug, anything else = verbose
    public static void log(String tag, int priority, String message) {
        switch (priority) {
            case 0:
                Log.e(tag, message);
                // Error-level messages without an exception are passed on to CrashlyticsPlus as
                // plain text.
                CrashlyticsPlus.log(message);
                break;
            case 1:
                Log.w(tag, message);
                break;
            case 2:
                Log.i(tag, message);
                break;
            case 3:
                Log.d(tag, message);
                break;
            default:
                Log.v(tag, message);
        }

        if (logWriter != null) {
            logWriter.append(new Date() + "\t" + priority + "\t" + tag + "\t: " + message + "\n");
        }
    }

    public static String getCallerInfo(boolean includeLineNumber) {
        return getCallerInfo(includeLineNumber, 5);
    }

    public static String getCallerInfo(boolean includeLineNumber, int index) {
        // Index counts frames of the current thread's stack as Thread.getStackTrace returns them,
        // so each extra call between the code of interest and this method shifts the needed index
        // by one. An index past the end of the stack throws ArrayIndexOutOfBoundsException.
        StackTraceElement[] stackTrace =
                Thread.currentThread().getStackTrace();
        StackTraceElement caller = stackTrace[index];
        String method = caller.getMethodName();

        String[] fullClassName = caller.getClassName().split("\\.");
        String className = fullClassName[fullClassName.length - 1];

        int line = caller.getLineNumber();

        return className + "." + method + (includeLineNumber ? "[" + line + "]" : "");
    }

    @Deprecated
    public static void logCursorRows(Cursor cursor) {

        StringBuilder builder = new StringBuilder();
        // A limit of -1 means no row limit, and flush mode logs each row as its own verbose entry,
        // so this builder never needs logging afterwards.
        appendCursor(builder, cursor, -1, true);
    }

    @Deprecated
    public static void logCursor(Cursor cursor) {

        StringBuilder builder = new StringBuilder();
        appendCursor(builder, cursor);
        verbose(builder.toString());
    }

    @Deprecated
    public static void appendCursor(StringBuilder builder, Cursor cursor) {
        // Caps the dump at the limit and keeps all rows in the caller's builder, ready to be
        // logged as one entry.
        appendCursor(builder, cursor, 1000, false);
    }

    @Deprecated
    public static void appendCursor(StringBuilder builder, Cursor cursor, int limit, boolean flush) {
        // The original position is saved here and restored at the end. Moving to -1 makes the
        // first moveToNext land on row 0, so the caller's cursor is left where it was.
        int pos = cursor.getPosition();
        cursor.moveToPosition(-1);
        builder.append("count = " + cursor.getCount() + ", ");
        builder.append("cols = " + cursor.getColumnCount() + ", ");
        builder.append("\n");
        String header = "number, ";
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            header += "\"" + cursor.getColumnName(i) + "\", ";
        }
        builder.append(header + "\n");
        int rowIndex = 0;
        while (cursor.moveToNext()) {
            builder.append(rowIndex).append(", ");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                try {
                    builder.append("\"").append(cursor.getString(i)).append("\", ");
                } catch (SQLiteException se) {
                    // A column that can't be read as text shows the first five characters of the
                    // exception message, padded to width five and followed by a dot, so the
                    // message "abcdefgh" prints as "abcde.".
                    builder.append(String.format("\"%1$5.5s.\", ", se.getMessage()));
                }
            }
            if (flush) {
                verbose(builder.toString());
                // After a flush the local reference points to a fresh builder, so from the second
                // row on the caller's builder gets no more text. It keeps the counts, the header
                // and the first row.
                builder = new StringBuilder();
            } else {
                builder.append(", \n");
            }
            rowIndex++;
            // The check comes after the increment, so a limit of 1000 stops after 1001 rows have
            // been appended. A zero or negative limit never stops early.
            if (limit > 0 && rowIndex > limit) {
                break;
            }
        }

        verbose("Dumped " + rowIndex + " rows");
        // Puts the cursor back where it was before the dump; the count logged just above is the
        // number of rows appended.
        cursor.moveToPosition(pos);
    }

    public static void backupLog(String message) {
        persistLog("backup_log", message);
    }

    public static void persistLog(String filename, String message) {
        ContactsPlusBaseApplication app = ContactsPlusBaseApplication.getInstance();
        String date = DateUtils.formatDateTime(app, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils
                        .FORMAT_NUMERIC_DATE);
        OutputStreamWriter streamWriter = null;
        try {
            // MODE_APPEND adds to the app-private file and creates it if it is absent. Each line
            // holds the localized numeric date and time, the caller frame with its line number,
            // and the message.
            FileOutputStream output = app.openFileOutput(filename, Context.MODE_APPEND);
            streamWriter = new OutputStreamWriter(output);
            streamWriter.write(date + ": " + getCallerInfo(true, 5) + " - " +
                    message + "\n");

            // The size is read while the file is still open and serves only to decide whether
            // trimLogFile does anything.
            long fileSize = output.getChannel().size();

            // Closing here, before trimming, finishes this write so it is in the file that
            // trimLogFile reads and replaces. The finally block covers paths that fail before this
            // line.
            streamWriter.close();

            trimLogFile(app, filename, fileSize);
        } catch (Exception e) {
            // Failures are logged at warn level with the exception and not rethrown, so a failed
            // write never reaches the caller.
            log(1, "couldn't persist log into " + filename, e);
        } finally {
            NetworkUtils.closeQuietly(streamWriter);
        }
    }

    /**
     * Above 10 MiB (10485760 bytes), the last 5 MiB (5242880 bytes) of the file are copied into
     * temp_log, which then replaces the file. That part is the newest entries.
     */
    private static void trimLogFile(Context app, String filename, long fileSize) {
        if (fileSize > 10 * 1024 * 1024) {
            FileOutputStream output = null;
            FileInputStream input = null;
            try {
                long maxSize = 5 * 1024 * 1024;
                verbose("truncating " + filename + ": " + fileSize + " => " + maxSize);
                output = app.openFileOutput("temp_log", Context.MODE_PRIVATE);
                input = app.openFileInput(filename);

                // Seeks to the size minus 5 MiB, so a 12 MiB file starts copying at the 7 MiB
                // offset. The cut is by byte, so the first kept line may be partial.
                input.getChannel().position(input.getChannel().size() - maxSize);
                // transferFrom writes from offset 0 of the temp file, which MODE_PRIVATE has just
                // truncated, so the file holds exactly the copied tail.
                output.getChannel().transferFrom(input.getChannel(), 0, maxSize);
                // Both streams are closed before the rename so the temp file is complete when it
                // replaces the log.
                output.close();
                input.close();

                if (!app.getFileStreamPath("temp_log").renameTo(app.getFileStreamPath(filename))) {
                    log(1, "couldn't rename temp file to: " + filename);
                }
            } catch (Exception exception) {
                log(1, "couldn't rename temp file to: " + filename, exception);
            } finally {
                NetworkUtils.closeQuietly(output);
                NetworkUtils.closeQuietly(input);
            }
        }
    }

    public static void logIntent(String message, Intent intent) {
        StringBuilder builder = new StringBuilder();
        builder.append(message).append(", intent: ");
        if (intent == null) {
            builder.append("intent is null");
            verbose(builder.toString());
        } else {
            // Extras are logged afterwards as a separate verbose entry through logBundle. A
            // missing extras bundle adds nothing.
            builder.append(intent.toString()).append(", ").append("action:").append(intent.getAction()).append(", ").append("data:").append(intent.getDataString());
            verbose(builder.toString());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                logBundle(extras);
            }
        }


    }

    @Deprecated
    public static void logBundle(Bundle bundle) {
        StringBuilder builder = new StringBuilder();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Each entry goes on its own tab-indented line as key: value. Values are turned
                // into text by the builder, so a null value shows as null.
                builder.append("\t").append(key).append(": ").append(bundle.get(key)).append
                        ("\n");
            }
        } else {
            builder.append("bundle is null");
        }

        LogUtils.verbose(builder.toString());
    }

    /**
     * Collects lap lines in memory and emits them as one verbose entry under the CPlusTiming tag,
     * and only when finish is called; nothing is logged before that.
     */
    public static class Timing {
        private final long startTime;
        private final StringBuilder buffer;
        private String label;
        private long lapStart;

        public Timing(Object object) {
            // Labels the timer with the object's simple class name; a null object throws
            // NullPointerException.
            this(object.getClass().getSimpleName());
        }

        public Timing(String label) {
            this.lapStart = this.startTime = System.currentTimeMillis();
            this.label = label;
            buffer = new StringBuilder();
        }

        public void restartLap() {
            lapStart = System.currentTimeMillis();
        }

        public void lap(String label, boolean endLap) {
            // Lap time counts from the last restart and total time from construction. Built at 0
            // ms, a lap at 100 ms with endLap true gives 100ms/100ms, and a next lap at 250 ms
            // gives 150ms/250ms. Had the first lap passed endLap false, that next lap would give
            // 250ms/250ms.
            long lapTime = System.currentTimeMillis() - lapStart;
            long totalTime = System.currentTimeMillis() - startTime;

            try {
                buffer.append(this.label).append(":").append(label).append(" took ").append(lapTime).append("ms/").append(totalTime).append("ms\n");
            } catch (Exception e) {
            }

            if (endLap) {
                restartLap();
            }
        }

        public void finish(String label) {
            long totalTime = System.currentTimeMillis() - startTime;

            buffer.append(this.label).append(" completed ").append(label).append(" took ").append(totalTime).append("ms");
            LogUtils.log("CPlusTiming", 4, buffer.toString());
        }
    }
}
