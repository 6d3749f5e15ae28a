/*
 * Keeps the blocked package names in a one-column SQLite table whose primary key allows each name
 * only once. Every method opens the database, runs one insert, delete, query or count, and closes
 * the database before it returns, so no connection stays open between calls. MainActivity writes
 * to the table through addApp and deleteApp as rows are ticked, and getKillApps and noofBlocked
 * read the same table back.
 */
package com.melvenia.developers.datausageminimiserlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Usage Minimiser
 * Stores the package names of the apps the user blocked
 */

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "blockedApps";
    private static final String TABLE_APPS = "apps";
    private static final String KEY_PKGNAME = "pkgname";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key lets addApp's CONFLICT_IGNORE skip a repeated package name instead of
        // failing or storing it twice.
        db.execSQL("CREATE TABLE " + TABLE_APPS + " (" + KEY_PKGNAME + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Blocks an app; blocking it again changes nothing. */
    public void addApp(String pkgname) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PKGNAME, pkgname);
        db.insertWithOnConflict(TABLE_APPS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
    }

    public void deleteApp(String pkgname) {
        SQLiteDatabase db = getWritableDatabase();
        // The name is bound as an argument, so it is matched exactly; deleting a name that isn't
        // stored removes no rows.
        db.delete(TABLE_APPS, KEY_PKGNAME + " = ?", new String[]{pkgname});
        db.close();
    }

    /** All the blocked apps. */
    public List<Contact> getKillApps() {
        List<Contact> contacts = new ArrayList<Contact>();
        SQLiteDatabase db = getReadableDatabase();
        // There is no selection or ordering, so every row comes back in SQLite's own order, and an
        // empty table gives an empty list.
        Cursor cursor = db.query(TABLE_APPS, new String[]{KEY_PKGNAME}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            contacts.add(new Contact(cursor.getString(0)));
        }
        cursor.close();
        db.close();
        return contacts;
    }

    public int noofBlocked() {
        SQLiteDatabase db = getReadableDatabase();
        // queryNumEntries returns a long, which is cast to int for callers.
        int count = (int) DatabaseUtils.queryNumEntries(db, TABLE_APPS);
        db.close();
        return count;
    }
}
