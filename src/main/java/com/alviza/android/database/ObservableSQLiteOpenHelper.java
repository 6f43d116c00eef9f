/*
 * Abstract SQLiteOpenHelper base that hands the database name, cursor factory and version straight
 * to the platform helper. It also stores a caller-supplied identifier string and creates a private
 * android.database.Observable for each helper instance.
 */
package com.alviza.android.database;

import android.content.Context;
import android.database.Observable;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class ObservableSQLiteOpenHelper extends SQLiteOpenHelper {

    private class SQLiteObservable extends Observable<Object> {
    }

    // Variables

    private String identifier;


    // Constructors

    public ObservableSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String identifier) {
        super(context, name, factory, version);
        this.identifier = identifier;
    }

    private SQLiteObservable observable = new SQLiteObservable();
}
