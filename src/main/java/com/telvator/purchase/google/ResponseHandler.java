package com.telvator.purchase.google;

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
}
