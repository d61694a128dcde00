package com.amazon.inapp.purchasing;

/** Stand-in for the Amazon in-app purchasing library (see PurchasingManager): the answer to a purchase request. */
public class PurchaseResponse
{
    public enum PurchaseRequestStatus
    {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final String mRequestId;
    private final Receipt mReceipt;
    private final PurchaseRequestStatus mStatus;

    PurchaseResponse(String requestId, Receipt receipt, PurchaseRequestStatus status)
    {
        mRequestId = requestId;
        mReceipt = receipt;
        mStatus = status;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public Receipt getReceipt()
    {
        return mReceipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus()
    {
        return mStatus;
    }
}
