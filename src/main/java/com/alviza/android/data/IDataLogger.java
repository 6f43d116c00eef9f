package com.alviza.android.data;

/**
 * Where DataLogger hands its items.
 */
public interface IDataLogger {
    void log(DataItem item);
}
