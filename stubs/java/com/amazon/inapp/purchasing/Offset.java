package com.amazon.inapp.purchasing;

/** Stand-in for the Amazon in-app purchasing library (see PurchasingManager): where purchase updates start. */
public class Offset
{
    public static final Offset BEGINNING = new Offset();

    private Offset()
    {
    }
}
