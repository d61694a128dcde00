package com.amazon.inapp.purchasing;

/** Stand-in for the Amazon in-app purchasing library (see PurchasingManager): a catalog item. */
public class Item
{
    public enum ItemType
    {
        ENTITLED,
        SUBSCRIPTION
    }

    private final String mSku, mPrice, mTitle, mDescription;

    Item(String sku, String price, String title, String description)
    {
        mSku = sku;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
