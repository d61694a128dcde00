/*
 * Abstract base for an in-app purchase service: one store-specific instance is chosen by store
 * name and reached through a static singleton. initialize maps the store string to the Google or
 * Amazon subclass, sharedInstance throws until that has happened, and destroy tears the instance
 * down and clears the singleton so initialize can build a new one. Subclasses supply setup,
 * purchase, restore and product lookup, while this class adds default-product overloads, a
 * per-product MD5 key cache, and empty connection and Amazon purchasing callbacks that subclasses
 * may override.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import java.util.Hashtable;

public abstract class bfgPurchase {

    public enum bfgStoreType {
        google,
        amazon
    }

    protected static final String TAG = "bfgPurchase";

    protected bfgURLConnection mReportingConnection;
    protected String mCurrentUserId;
    public static final String kPurchaseKeyPrefix = "PURCHASEKEY-";
    protected String mDefaultProductId;
    protected Hashtable<String, Object> mProductInformation = new Hashtable<String, Object>();
    /**
     * Maps a product id to its MD5 string; filled lazily by genKeyForProductId and emptied by
     * destroy.
     */
    protected Hashtable<String, Object> mGenkeyCache = new Hashtable<String, Object>();

    //Singleton Implementation- Single instance
    private static volatile bfgPurchase g_sharedInstance;
    public static bfgPurchase sharedInstance() throws IllegalStateException{
        if (g_sharedInstance == null) {
            Log.wtf(TAG, "Attempt to use bfgPurchase before initializing bfgManager!");
            throw new IllegalStateException("bfgManager not initialized!  You must call  bfgManager.initializeWithActivity(Activity, Bundle) before using bfgPurchase");
        }
        return g_sharedInstance;
    }

    /**
     * valueOf runs before any singleton check, so a null store throws NullPointerException and a
     * name that differs from an enum constant, even only by case as in "Google", throws
     * IllegalArgumentException, even when an instance already exists.
     */
    static void initialize(String store) {
        //Determine which specific store implementation should be used
        bfgStoreType storeToUse = bfgStoreType.valueOf(store);

        if (g_sharedInstance == null) {
            //This syntax is required to prevent the issue arising from multiple threads attempting to instantiate the class (if using Singleton Design Pattern)
            synchronized (bfgPurchase.class) {
                // Checked again under the lock because two threads can both pass the outer null
                // test; only the first to enter creates the instance, and the second logs instead.
                if (g_sharedInstance == null) {
                    switch (storeToUse) {
                        case google:
                            g_sharedInstance = new bfgPurchaseGoogle();
                            break;
                        case amazon:
                            g_sharedInstance = new bfgPurchaseAmazon();
                            break;
                        default:
                            break;
                    }
                } else {
                    Log.wtf(TAG, "bfgPurchase already initialized!");
                }
            }
        } else {
            Log.wtf(TAG, "bfgPurchase already initialized!");
        }
    }


    public abstract void setupService(Activity activity);

    public abstract boolean startUsingService();

    public abstract void cleanupService();

    /**
     * Uses the default product id; when it is unset the call only logs an error and reports
     * nothing.
     */
    public void reportPurchaseCompletedSuccessfully() {
        if (mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
        }
        else {
            reportPurchaseCompletedSuccessfully(mDefaultProductId);
        }
    }

    abstract void reportPurchaseCompletedSuccessfully(String productid);

    public abstract void setCurrentUser(String userid);

    public String getCurrentUser() {
        return mCurrentUserId;
    }

    public abstract String getAppstoreName();

    public abstract boolean isPurchased(String productId);

    public abstract boolean isPurchased();

    public abstract void restorePurchase(String productId);

    public abstract void restorePurchase();

    public abstract void completePurchase(String productId);

    public abstract boolean beginPurchase(String productId);

    public abstract boolean beginPurchase();

    public abstract boolean acquireProductInformation(String productId);

    /**
     * Unlike the report overload, this logs and still passes a null default id on, so the subclass
     * decides what a null product id does.
     */
    public boolean acquireProductInformation() {
        if (mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
        }
        return acquireProductInformation(mDefaultProductId);
    }

    public abstract Hashtable<String, Object> productInformation(String productId);

    public abstract Hashtable<String, Object> productInformation();

    abstract String getSupportURL();

    /**
     * The first call for an id computes its MD5 and caches it, and later calls return the cached
     * string. A null id throws NullPointerException, since Hashtable does not accept null keys.
     */
    protected String genKeyForProductId(String productId) {
        String key = (String) mGenkeyCache.get(productId);

        if (key == null) {
            key = bfgUtils.calculateMD5(productId);
            mGenkeyCache.put(productId, key);
        }
        return key;
    }

    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
    public static final String NOTIFICATION_PURCHASE_STARTED = "NOTIFICATION_PURCHASE_STARTED";
    public static final String NOTIFICATION_PURCHASE_ASKUSER = "NOTIFICATION_PURCHASE_ASKUSER";
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
    public static final String NOTIFICATION_PURCHASE_CANCELLED = "NOTIFICATION_PURCHASE_CANCELLED";
    public static final String NOTIFICATION_PURCHASE_NOTALLOWED = "NOTIFICATION_PURCHASE_NOTALLOWED";
    public static final String NOTIFICATION_RESTORE_SUCCEEDED = "NOTIFICATION_RESTORE_SUCCEEDED";
    public static final String NOTIFICATION_RESTORE_FAILED = "NOTIFICATION_RESTORE_FAILED";
    public static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED = "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";
    public static final String BFGSETTING_FULLGAMEPURCHASE_KEY = "BFGSETTING_FULLGAMEPURCHASE_KEY";

    public abstract void resumeUsingService();

    public abstract void stopUsingService();

    /**
     * cleanupService runs first, while the subclass can still use the product data and caches.
     * Afterwards the maps on this object are null, so callers must call initialize again and fetch
     * a fresh sharedInstance.
     */
    public void destroy() {

        //Do Any Prior Cleanup Tasks, call cleanupService
        cleanupService();

        mProductInformation.clear();
        mProductInformation = null;

        mDefaultProductId = null;

        mGenkeyCache.clear();
        mGenkeyCache = null;

        g_sharedInstance = null;
    }

    public void connection(bfgURLConnectionInterface connection, byte[] data) {
    }

    /**
     * A failed load and a finished load both drop the reporting connection reference; the data and
     * status callbacks leave it in place.
     */
    public void connection(bfgURLConnectionInterface connection, String error) {
        mReportingConnection = null;
    }

    public void connection(bfgURLConnectionInterface connection, int statusData) {
    }

    public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
        mReportingConnection = null;
    }

    /**
     * Amazon purchasing callbacks do nothing here; a subclass that handles that store overrides
     * them.
     */
    public void onPurchaseTaskComplete(PurchaseResponse response) {
    }
    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response) {
    }

    public void onProductInfoRetrieved(Item item) {
    }

}
