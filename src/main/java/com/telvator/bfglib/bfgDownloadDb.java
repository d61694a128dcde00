/*
 * Wraps one SQLite table keyed by URL behind per-column getters and setters. open must run before
 * any query, and close sets the handle back to null, so calls made outside that span fail with a
 * NullPointerException. Each getter reads one column through getValue and substitutes a default
 * when the URL has no row. Each setter writes one column through setValue, which only updates
 * existing rows, so insertDownload has to create the row first.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The downloads table, one row per download URL: local file name, component, status
 * (bfgDownload.DOWNLOAD_STATUS_*), bytes so far and the stop-request flag.
 */
public class bfgDownloadDb
{
    private static final String DATABASE_NAME = "bfgdownloads.db";
    private static final String TABLE = "downloads";

    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDb;

    public bfgDownloadDb(Context context)
    {
        // Schema version 1; onUpgrade does nothing, so a later version number would keep the old
        // table unchanged.
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, filename TEXT, component TEXT, status INTEGER, size INTEGER, stoprequest INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
    }

    public void open()
    {
        // Opens or creates the database file, running onCreate on first use.
        mDb = mHelper.getWritableDatabase();
    }

    public void close()
    {
        mHelper.close();
        mDb = null;
    }

    public ArrayList<String> getDownloads()
    {
        ArrayList<String> urls = new ArrayList<String>();
        // There is no ORDER BY, so URLs come back in no set order.
        Cursor c = mDb.query(TABLE, new String[] { "url" }, null, null, null, null, null);
        while (c.moveToNext())
        {
            urls.add(c.getString(0));
        }
        c.close();
        return urls;
    }

    /**
     * Replaces any earlier row for the URL.
     */
    public void insertDownload(String url, String filename, String component)
    {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("filename", filename);
        values.put("component", component);
        // A re-inserted URL starts over with status UNLISTED, size 0 and no stop request, whatever
        // its old row held.
        values.put("status", bfgDownload.DOWNLOAD_STATUS_UNLISTED);
        values.put("size", 0);
        values.put("stoprequest", 0);
        mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeDownload(String url)
    {
        // An unknown URL deletes nothing.
        mDb.delete(TABLE, "url = ?", new String[] { url });
    }

    /** DOWNLOAD_STATUS_UNLISTED for an unknown URL. */
    public int getDownloadStatus(String url)
    {
        String value = getValue(url, "status");
        // The status is stored as INTEGER but read back as text and parsed.
        return value == null ? bfgDownload.DOWNLOAD_STATUS_UNLISTED : Integer.parseInt(value);
    }

    public void setDownloadStatus(String url, int status)
    {
        setValue(url, "status", status);
    }

    public String getDownloadComponent(String url)
    {
        String value = getValue(url, "component");
        return value == null ? "" : value;
    }

    public String getDownloadFilename(String url)
    {
        String value = getValue(url, "filename");
        return value == null ? "" : value;
    }

    /**
     * Returns 0 both for an unknown URL and for a newly inserted row.
     */
    public int getDownloadSize(String url)
    {
        String value = getValue(url, "size");
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void setDownloadSize(String url, int size)
    {
        setValue(url, "size", size);
    }

    public int getDownloadStopRequest(String url)
    {
        String value = getValue(url, "stoprequest");
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void setDownloadStopRequest(String url, int stopRequest)
    {
        setValue(url, "stoprequest", stopRequest);
    }

    private String getValue(String url, String column)
    {
        String value = null;
        // Reads a single column of the URL's row; the result is null when no row matches or the
        // column is SQL NULL.
        Cursor c = mDb.query(TABLE, new String[] { column }, "url = ?", new String[] { url }, null, null, null);
        if (c.moveToFirst())
        {
            value = c.getString(0);
        }
        c.close();
        return value;
    }

    private void setValue(String url, String column, int value)
    {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // update changes zero rows for an unknown URL, so setting a value never creates a
        // download.
        mDb.update(TABLE, values, "url = ?", new String[] { url });
    }
}
