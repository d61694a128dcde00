package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
    public enum PurchaseRequestStatus
    {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    public String getRequestId()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public Receipt getReceipt()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public PurchaseRequestStatus getPurchaseRequestStatus()
    {
        throw new UnsupportedOperationException("issue 10");
    }
}
