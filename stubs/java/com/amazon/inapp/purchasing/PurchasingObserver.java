package com.amazon.inapp.purchasing;

import java.util.Map;

/** Stand-in for the Amazon in-app purchasing library (see PurchasingManager): its answers' receiver. */
public interface PurchasingObserver
{
    void onGetUserIdResponse(String requestId, String userId);

    void onItemDataResponse(String requestId, Map<String, Item> itemData);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
