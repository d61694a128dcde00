package com.amazon.inapp.purchasing;

import android.content.Context;

import java.util.Map;

/** Stand-in for the Amazon in-app purchasing library (see PurchasingManager): an observer that ignores every answer. */
public abstract class BasePurchasingObserver implements PurchasingObserver
{
    public BasePurchasingObserver(Context context)
    {
    }

    public void onGetUserIdResponse(String requestId, String userId)
    {
    }

    public void onItemDataResponse(String requestId, Map<String, Item> itemData)
    {
    }

    public void onPurchaseResponse(PurchaseResponse response)
    {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
    }
}
