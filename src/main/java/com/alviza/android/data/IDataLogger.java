/*
 * A single-method sink: each DataItem is passed to log one at a time.
 */
package com.alviza.android.data;

/**
 * Where DataLogger hands each logged item.
 */
public interface IDataLogger {
    void log(DataItem item);
}
