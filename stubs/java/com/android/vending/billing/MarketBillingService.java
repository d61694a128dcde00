package com.android.vending.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Store's in-app billing service (version 2). The real service is bound
 * through an intent, takes Bundle requests ("BILLING_REQUEST", "ITEM_ID", "DEVELOPER_PAYLOAD") and
 * answers later with broadcasts; here the app calls sendBillingRequest and the later answers come
 * to its Listener on the main thread. Codes are the service's: response 0 OK, 1 cancelled by the
 * user, 5 developer error; purchase state 0 purchased.
 *
 * It answers unpaid: billing is supported, a purchase comes back cancelled, a restore finds
 * nothing. Only tests set {@link #paid}: a purchase is then answered OK, reported purchased and
 * kept in {@link #purchased}, which later restores report again.
 */
public class MarketBillingService
{
    public interface Listener
    {
        void responseCode(long requestId, int responseCode);

        void purchaseStateChanged(String productId, int purchaseState, long purchaseTime, String developerPayload);
    }

    public static boolean paid;
    public static final List<String> purchased = new ArrayList<String>();

    private static long sNextRequestId = 1;
    private final Listener mListener;

    public MarketBillingService(Listener listener)
    {
        mListener = listener;
    }

    /** Answers at once with RESPONSE_CODE and REQUEST_ID; purchases and restores answer again later. */
    public Bundle sendBillingRequest(Bundle request)
    {
        String type = request.getString("BILLING_REQUEST");
        final long requestId = sNextRequestId++;
        final String item = request.getString("ITEM_ID");
        final String payload = request.getString("DEVELOPER_PAYLOAD");
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putLong("REQUEST_ID", requestId);
        Handler main = new Handler(Looper.getMainLooper());
        if ("REQUEST_PURCHASE".equals(type))
        {
            final boolean bought = paid;
            if (bought)
            {
                purchased.add(item);
            }
            main.post(() -> {
                mListener.responseCode(requestId, bought ? 0 : 1);
                if (bought)
                {
                    mListener.purchaseStateChanged(item, 0, System.currentTimeMillis(), payload);
                }
            });
        }
        else if ("RESTORE_TRANSACTIONS".equals(type))
        {
            final List<String> owned = new ArrayList<String>(purchased);
            main.post(() -> {
                mListener.responseCode(requestId, 0);
                for (String product : owned)
                {
                    mListener.purchaseStateChanged(product, 0, System.currentTimeMillis(), null);
                }
            });
        }
        else if (!"CHECK_BILLING_SUPPORTED".equals(type))
        {
            reply.putInt("RESPONSE_CODE", 5);
        }
        return reply;
    }
}
