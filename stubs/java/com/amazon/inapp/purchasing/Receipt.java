package com.amazon.inapp.purchasing;

/** Stand-in for the Amazon in-app purchasing library (see PurchasingManager): proof that the user owns a sku. */
public class Receipt
{
    private final String mSku;
    private final Item.ItemType mItemType;

    Receipt(String sku, Item.ItemType itemType)
    {
        mSku = sku;
        mItemType = itemType;
    }

    public String getSku()
    {
        return mSku;
    }

    public Item.ItemType getItemType()
    {
        return mItemType;
    }
}
