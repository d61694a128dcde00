package com.telvator.purchase.google;

import android.content.Context;

public class BillingService
{
    public class RequestPurchase
    {
        public String mProductId;
    }

    public class RestoreTransactions
    {
    }

    public void setContext(Context context)
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public boolean checkBillingSupported()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public boolean requestPurchase(String productId, String developerPayload)
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public boolean restoreTransactions()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public void unbind()
    {
        throw new UnsupportedOperationException("issue 10");
    }
}
