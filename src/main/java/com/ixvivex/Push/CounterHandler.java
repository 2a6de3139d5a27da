/*
 * Keeps a single integer counter in the "Counter" table of the DBHelper database, stored in the
 * row whose counter_id is 2. saveCounter inserts that row on its first call and updates it on
 * every later call, tracking which case applies with a boolean in the "FIRST_INSERT" shared
 * preferences. getCounter reads the value back. Each method opens its own DBHelper and closes it
 * before returning.
 */
package com.ixvivex.Push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvivex.Other.DBHelper;

public class CounterHandler{

    private Context mContext;
    public CounterHandler(Context context) {
        this.mContext = context;
    }


    public void saveCounter(Integer counter){
        // The preference defaults to true when absent, so the first save on a fresh install
        // inserts the row, and every later save updates it.
        boolean first = mContext.getSharedPreferences("FIRST_INSERT", mContext.MODE_PRIVATE).getBoolean("firstInsert", true);
        if(first){
            insertCounter(counter);
            mContext.getSharedPreferences("FIRST_INSERT", mContext.MODE_PRIVATE).edit().putBoolean("firstInsert",false).commit();
        }else{
            updateCounter(counter);

        }
    }

    /**
     * Returns 0 when mContext is null or the table is empty; if several rows exist, the loop
     * leaves res at the last row's value.
     */
    public  Integer  getCounter(){
        Integer res = 0;
        if(mContext!=null){
            DBHelper mDBHelper = new DBHelper(mContext,1);
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            Cursor c = db.query("Counter", null, null, null, null, null, null);
            res = new Integer(0);
            if (c.moveToFirst()) {
                int counterValue = c.getColumnIndex("counter_value");
                do {
                    res = new Integer(c.getInt(counterValue));
                } while (c.moveToNext());
            }
            c.close();
            mDBHelper.close();
        }

        return res;
    }

    private void insertCounter(Integer counter) {
        DBHelper mDBHelper = new DBHelper(mContext,1);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            // The id is fixed at 2, and updateCounter matches rows on this same id.
            cv.put("counter_id", 2);
            cv.put("counter_value", counter);
            db.insert("Counter", null, cv);
            // If this line is skipped, endTransaction rolls the insert back.
            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
            mDBHelper.close();
        }
    }
    private void updateCounter(Integer counter){
        DBHelper mDBHelper = new DBHelper(mContext,1);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("counter_value",counter);
            // Matches only the row written by insertCounter; if no such row exists, no row
            // changes.
            db.update("Counter",cv,"counter_id = ?",new String[]{"2"});

            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
            mDBHelper.close();

        }
    }
}
