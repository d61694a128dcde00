/*
 * Builds each billing request as a Bundle holding its type, item id and developer payload, and
 * sends it synchronously through a single MarketBillingService that is created on first use.
 * Purchase and restore requests are kept in mSentRequests under the request id of an OK reply. The
 * service later calls this object back as its listener. responseCode removes the kept request and
 * routes it by its class to the matching ResponseHandler overload. purchaseStateChanged goes
 * straight to ResponseHandler with the context from setContext, which it passes on to open
 * PurchaseDatabase, so setContext has to come first.
 */
package com.telvator.purchase.google;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;
import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;
import com.telvator.bfglib.bfgPurchaseConsts.ResponseCode;

import java.util.HashMap;

/**
 * Sends requests to the Play Store's in-app billing service and hands its answers to
 * ResponseHandler. A purchase or restore request is kept by its request id until answered.
 */
public class BillingService implements MarketBillingService.Listener
{
    /**
     * A marker for a purchase request: its class tells responseCode which handler overload to
     * call, and the product id travels with it to the observer.
     */
    public class RequestPurchase
    {
        public String mProductId;
    }

    public class RestoreTransactions
    {
    }

    private Context mContext;
    private MarketBillingService mService;
    /**
     * Maps the request id from the service's reply to the kept request object; an entry leaves
     * when its response code arrives or when unbind runs.
     */
    private final HashMap<Long, Object> mSentRequests = new HashMap<Long, Object>();

    public void setContext(Context context)
    {
        mContext = context;
    }

    private Bundle send(String type, String productId, String developerPayload)
    {
        // Created on first use, and created again after unbind has dropped it.
        if (mService == null)
        {
            mService = new MarketBillingService(this);
        }
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", type);
        request.putString("ITEM_ID", productId);
        request.putString("DEVELOPER_PAYLOAD", developerPayload);
        return mService.sendBillingRequest(request);
    }

    /** Returns whether billing is supported; the observer hears the same. */
    public boolean checkBillingSupported()
    {
        // The OK code is compared by ordinal, so the declaration order of ResponseCode must match
        // the service's numeric codes.
        boolean supported = send("CHECK_BILLING_SUPPORTED", null, null).getInt("RESPONSE_CODE") == ResponseCode.RESULT_OK.ordinal();
        ResponseHandler.checkBillingSupportedResponse(supported);
        return supported;
    }

    private boolean sent(Bundle reply, Object request)
    {
        // A refused request is not kept, so no later responseCode can be routed for it.
        if (reply.getInt("RESPONSE_CODE") != ResponseCode.RESULT_OK.ordinal())
        {
            return false;
        }
        // Keyed by the id the service returned, because that id is what responseCode receives
        // back.
        mSentRequests.put(reply.getLong("REQUEST_ID"), request);
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload)
    {
        RequestPurchase request = new RequestPurchase();
        request.mProductId = productId;
        return sent(send("REQUEST_PURCHASE", productId, developerPayload), request);
    }

    public boolean restoreTransactions()
    {
        return sent(send("RESTORE_TRANSACTIONS", null, null), new RestoreTransactions());
    }

    /** Drops the service and the requests still waiting; answers to them are ignored. */
    public void unbind()
    {
        mService = null;
        mSentRequests.clear();
    }

    @Override
    public void responseCode(long requestId, int responseCode)
    {
        Object request = mSentRequests.remove(requestId);
        // The int is used as an ordinal; a code outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        ResponseCode code = ResponseCode.values()[responseCode];
        // An unknown id gives null, which matches neither branch, so answers that arrive after
        // unbind, or to requests that were never kept, are dropped silently.
        if (request instanceof RequestPurchase)
        {
            ResponseHandler.responseCodeReceived((RequestPurchase)request, code);
        }
        else if (request instanceof RestoreTransactions)
        {
            ResponseHandler.responseCodeReceived((RestoreTransactions)request, code);
        }
    }

    @Override
    public void purchaseStateChanged(String productId, int purchaseState, long purchaseTime, String developerPayload)
    {
        // Not tied to any kept request: every state change is reported, with the state converted
        // to PurchaseState by its ordinal.
        ResponseHandler.purchaseResponse(mContext, PurchaseState.values()[purchaseState], productId, purchaseTime, developerPayload);
    }
}
