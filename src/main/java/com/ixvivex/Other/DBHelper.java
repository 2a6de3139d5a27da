/*
 * Opens the local SQLite database named IxvivexDB at a version the caller picks, and defines a
 * Counter table of integer IDs and values when the database is first created.
 */
package com.ixvivex.Other;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper
{
    private String TAG = getClass().getSimpleName();

    public DBHelper(Context context, int versionDB)
    {
        // конструктор суперкласса
        super(context, "IxvivexDB", null, versionDB);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist; an integer primary key column like
        // counter_id aliases the SQLite rowid.
        db.execSQL("CREATE TABLE Counter (counter_id integer primary key, counter_value integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
