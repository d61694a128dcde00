/*
 * Keeps a single static observer slot and turns each billing answer from BillingService into a
 * Callback posted on that observer's handler. The observer is captured when the answer is posted,
 * not when it runs, so an observer unregistered in between still receives calls already posted.
 * Answers that arrive while no observer is registered are dropped. Purchase state changes are
 * written to PurchaseDatabase before posting, whether or not an observer is registered.
 */
package com.telvator.purchase.google;

import android.content.Context;

import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;
import com.telvator.bfglib.bfgPurchaseConsts.ResponseCode;

/**
 * Hands the billing service's answers to the one registered PurchaseObserver.
 */
public class ResponseHandler
{
    private static PurchaseObserver sPurchaseObserver;

    /**
     * Replaces any earlier observer; only one is served at a time.
     */
    public static synchronized void register(PurchaseObserver observer)
    {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer)
    {
        // Compared by identity, so an older observer that unregisters late does not clear a newer
        // one.
        if (sPurchaseObserver == observer)
        {
            sPurchaseObserver = null;
        }
    }

    /** A call to the observer registered when it is posted, run on that observer's Handler. */
    private static abstract class Callback implements Runnable
    {
        PurchaseObserver observer;
    }

    private static synchronized void post(Callback callback)
    {
        // Read under the same class lock as register and unregister.
        callback.observer = sPurchaseObserver;
        if (callback.observer != null)
        {
            callback.observer.mHandler.post(callback);
        }
    }

    static void checkBillingSupportedResponse(final boolean supported)
    {
        post(new Callback()
        {
            public void run()
            {
                observer.onBillingSupported(supported);
            }
        });
    }

    static void responseCodeReceived(final BillingService.RequestPurchase request, final ResponseCode responseCode)
    {
        post(new Callback()
        {
            public void run()
            {
                observer.onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    static void responseCodeReceived(final BillingService.RestoreTransactions request, final ResponseCode responseCode)
    {
        post(new Callback()
        {
            public void run()
            {
                observer.onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }

    /** Records the change in PurchaseDatabase, then tells the observer. */
    static void purchaseResponse(Context context, final PurchaseState purchaseState, final String productId, final long purchaseTime,
            final String developerPayload)
    {
        // The database write runs on the caller's thread. The quantity reported is the one
        // computed here: 1 when the product is purchased, 0 otherwise.
        PurchaseDatabase db = new PurchaseDatabase(context);
        final int quantity = db.updatePurchase(productId, purchaseState);
        db.close();
        post(new Callback()
        {
            public void run()
            {
                observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
