package com.telvator.purchase.google;

import android.content.Context;
import android.database.Cursor;

public class PurchaseDatabase
{
    public PurchaseDatabase(Context context)
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public Cursor queryAllPurchasedItems()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public void close()
    {
        throw new UnsupportedOperationException("issue 10");
    }
}
