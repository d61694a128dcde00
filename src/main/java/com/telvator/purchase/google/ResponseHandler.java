package com.telvator.purchase.google;

import android.content.Context;

import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;
import com.telvator.bfglib.bfgPurchaseConsts.ResponseCode;

import java.util.function.Consumer;

/**
 * Hands the billing service's answers to the one registered PurchaseObserver.
 */
public class ResponseHandler
{
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer)
    {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer)
    {
        if (sPurchaseObserver == observer)
        {
            sPurchaseObserver = null;
        }
    }

    private static synchronized void post(final Consumer<PurchaseObserver> callback)
    {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
        {
            observer.mHandler.post(() -> callback.accept(observer));
        }
    }

    static void checkBillingSupportedResponse(boolean supported)
    {
        post(o -> o.onBillingSupported(supported));
    }

    static void responseCodeReceived(BillingService.RequestPurchase request, ResponseCode responseCode)
    {
        post(o -> o.onRequestPurchaseResponse(request, responseCode));
    }

    static void responseCodeReceived(BillingService.RestoreTransactions request, ResponseCode responseCode)
    {
        post(o -> o.onRestoreTransactionsResponse(request, responseCode));
    }

    /** Records the change in PurchaseDatabase, then tells the observer. */
    static void purchaseResponse(Context context, PurchaseState purchaseState, String productId, long purchaseTime, String developerPayload)
    {
        PurchaseDatabase db = new PurchaseDatabase(context);
        int quantity = db.updatePurchase(productId, purchaseState);
        db.close();
        post(o -> o.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload));
    }
}
