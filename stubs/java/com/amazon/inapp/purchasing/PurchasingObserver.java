package com.amazon.inapp.purchasing;

public interface PurchasingObserver
{
}
