package com.telvator.bfglib;

public class bfgPurchaseConsts
{
    public enum PurchaseState
    {
        PURCHASED
    }

    public enum ResponseCode
    {
        RESULT_OK,
        RESULT_USER_CANCELED
    }
}
