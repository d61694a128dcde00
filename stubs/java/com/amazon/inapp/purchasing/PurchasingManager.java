package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchasingManager
{
    public static void registerObserver(PurchasingObserver observer)
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public static String initiateGetUserIdRequest()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public static String initiateItemDataRequest(Set<String> skus)
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public static String initiatePurchaseRequest(String sku)
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset)
    {
        throw new UnsupportedOperationException("issue 10");
    }
}
