/*
 * Base class for a client of the Google billing path. A subclass implements the four callbacks and
 * registers itself with ResponseHandler, which posts each call onto mHandler, so the callbacks run
 * on that handler's thread. The activity argument is not kept.
 */
package com.telvator.purchase.google;

import android.app.Activity;
import android.os.Handler;

import com.telvator.bfglib.bfgPurchaseConsts;

/**
 * Receives the billing service's answers through ResponseHandler; every callback runs on the
 * Handler given here.
 */
public abstract class PurchaseObserver
{
    /**
     * Package-visible so that ResponseHandler can post to it.
     */
    final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler)
    {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(bfgPurchaseConsts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, bfgPurchaseConsts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, bfgPurchaseConsts.ResponseCode responseCode);
}
