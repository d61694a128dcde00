/*
 * Stores owned products in a SQLite table keyed by product id; each row present has quantity 1.
 * updatePurchase inserts or replaces the row on a purchase and deletes it on any other state, and
 * the quantity it returns is what ResponseHandler hands to the observer. Each call opens the
 * database through the helper, so callers close it when they are done.
 */
package com.telvator.purchase.google;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;

/**
 * The items the billing service reported purchased: table "purchased", product id in "_id".
 */
public class PurchaseDatabase
{
    private final SQLiteOpenHelper mHelper;

    public PurchaseDatabase(Context context)
    {
        mHelper = new SQLiteOpenHelper(context, "purchase.db", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // The product id is the primary key, so there is at most one row per product.
                db.execSQL("CREATE TABLE purchased (_id TEXT PRIMARY KEY, quantity INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
    }

    public Cursor queryAllPurchasedItems()
    {
        return mHelper.getReadableDatabase().query("purchased", null, null, null, null, null, null);
    }

    /** Returns how many of the product are owned after the change. */
    int updatePurchase(String productId, PurchaseState purchaseState)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (purchaseState == PurchaseState.PURCHASED)
        {
            // INSERT OR REPLACE means a repeated purchase report still stores quantity 1, not 2.
            db.execSQL("INSERT OR REPLACE INTO purchased (_id, quantity) VALUES (?, 1)", new Object[] { productId });
            return 1;
        }
        // Any other state removes the row. Deleting a row that is not there does nothing, and the
        // result is still 0.
        db.delete("purchased", "_id = ?", new String[] { productId });
        return 0;
    }

    public void close()
    {
        mHelper.close();
    }
}
