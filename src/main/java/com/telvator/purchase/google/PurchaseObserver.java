package com.telvator.purchase.google;

import android.app.Activity;
import android.os.Handler;

import com.telvator.bfglib.bfgPurchaseConsts;

public abstract class PurchaseObserver
{
    public PurchaseObserver(Activity activity, Handler handler)
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(bfgPurchaseConsts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, bfgPurchaseConsts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, bfgPurchaseConsts.ResponseCode responseCode);
}
