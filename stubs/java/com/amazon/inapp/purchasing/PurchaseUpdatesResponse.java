package com.amazon.inapp.purchasing;

import java.util.Set;

/** Stand-in for the Amazon in-app purchasing library (see PurchasingManager): the receipts a user holds. */
public class PurchaseUpdatesResponse
{
    public enum PurchaseUpdatesRequestStatus
    {
        SUCCESSFUL,
        FAILED
    }

    private final PurchaseUpdatesRequestStatus mStatus;
    private final Set<Receipt> mReceipts;

    PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts)
    {
        mStatus = status;
        mReceipts = receipts;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
    {
        return mStatus;
    }

    public Set<Receipt> getReceipts()
    {
        return mReceipts;
    }
}
