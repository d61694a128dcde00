package com.amazon.inapp.purchasing;

public class Item
{
    public enum ItemType
    {
        ENTITLED,
        SUBSCRIPTION
    }

    public String getSku()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public String getPrice()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public String getTitle()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public String getDescription()
    {
        throw new UnsupportedOperationException("issue 10");
    }
}
