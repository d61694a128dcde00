package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse
{
    public enum PurchaseUpdatesRequestStatus
    {
        SUCCESSFUL,
        FAILED
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public Set<Receipt> getReceipts()
    {
        throw new UnsupportedOperationException("issue 10");
    }
}
