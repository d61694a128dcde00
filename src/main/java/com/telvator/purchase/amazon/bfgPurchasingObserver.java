/*
 * Forwards each callback of the Amazon in-app purchasing library to the shared bfgPurchase
 * instance without filtering or changing it: the user id, the data of each returned item one at a
 * time, and the purchase and purchase-updates responses whole. The request ids the library passes
 * in are not used here, so any matching of answers to requests has to happen in bfgPurchase.
 */
package com.telvator.purchase.amazon;

import android.app.Activity;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.telvator.bfglib.bfgPurchase;

import java.util.Map;

/**
 * Hands the Amazon purchasing library's answers to bfgPurchase.
 */
public class bfgPurchasingObserver extends BasePurchasingObserver
{
    /**
     * The activity goes only to the library's base observer and is not kept here.
     */
    public bfgPurchasingObserver(Activity activity)
    {
        super(activity);
    }

    @Override
    public void onGetUserIdResponse(String requestId, String userId)
    {
        bfgPurchase.sharedInstance().setCurrentUser(userId);
    }

    @Override
    public void onItemDataResponse(String requestId, Map<String, Item> itemData)
    {
        // Makes one onProductInfoRetrieved call per item, in the order the map yields its values;
        // an empty map makes no call.
        for (Item item : itemData.values())
        {
            bfgPurchase.sharedInstance().onProductInfoRetrieved(item);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response)
    {
        bfgPurchase.sharedInstance().onPurchaseTaskComplete(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        bfgPurchase.sharedInstance().onPurchaseUpdatesTaskComplete(response);
    }
}
