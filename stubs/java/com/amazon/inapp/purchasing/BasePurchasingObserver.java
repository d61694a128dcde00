package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver
{
    public BasePurchasingObserver(Context context)
    {
        throw new UnsupportedOperationException("issue 10");
    }
}
