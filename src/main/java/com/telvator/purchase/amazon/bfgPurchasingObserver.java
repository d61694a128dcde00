package com.telvator.purchase.amazon;

import android.app.Activity;

import com.amazon.inapp.purchasing.BasePurchasingObserver;

public class bfgPurchasingObserver extends BasePurchasingObserver
{
    public bfgPurchasingObserver(Activity activity)
    {
        super(activity);
        throw new UnsupportedOperationException("issue 10");
    }
}
