package com.amazon.inapp.purchasing;

public class Receipt
{
    public String getSku()
    {
        throw new UnsupportedOperationException("issue 10");
    }

    public Item.ItemType getItemType()
    {
        throw new UnsupportedOperationException("issue 10");
    }
}
