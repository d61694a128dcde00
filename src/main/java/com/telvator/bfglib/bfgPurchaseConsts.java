package com.telvator.bfglib;

/**
 * The codes of the Play Store's in-app billing service (version 2); each constant's ordinal is the
 * number the service sends.
 */
public class bfgPurchaseConsts
{
    /**
     * Keep the order: a constant's position is the number the service sends, so adding one in the
     * middle shifts the rest.
     */
    public enum PurchaseState
    {
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    public enum ResponseCode
    {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }
}
