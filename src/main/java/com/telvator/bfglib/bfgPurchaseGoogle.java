/*
 * Connects the bfgPurchase interface to an in-app billing service. It tracks owned products,
 * purchases in progress and restores in progress, and reports each state change as an
 * NSNotification. Calls must come in order: setupService creates the handler, observer, billing
 * service and database; startUsingService registers the observer and loads the owned ids;
 * cleanupService undoes both. For a purchase, beginPurchase asks the user, completePurchase sends
 * the request and marks the id active, and the observer callbacks clear that mark. On PURCHASED
 * the callback saves a generated key under "PURCHASEKEY-" plus the id in bfgSettings, and
 * isPurchased later compares against it. The public methods that take a product id lowercase it
 * first.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.telvator.purchase.google.BillingService;
import com.telvator.purchase.google.PurchaseDatabase;
import com.telvator.purchase.google.PurchaseObserver;
import com.telvator.purchase.google.ResponseHandler;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

class bfgPurchaseGoogle extends bfgPurchase implements bfgURLConnectionListener {

	/**
	 * Value returned by getAppstoreName.
	 */
	private static final String appstoreName = "google";

    /**
     * Activity preferences key set after a RESULT_OK restore response; while it is true,
     * restoreDatabase no longer asks the billing service to restore transactions.
     */
    private static final String DB_INITIALIZED = "db_initialized";

    /**
     * Created in setupService on the calling thread and handed to the observer's superclass
     * constructor.
     */
    private Handler mHandler;

    /**
     * Cursor over every purchased item, managed by the activity; onPurchaseStateChange requeries
     * it after each state change.
     */
    private Cursor mOwnedItemsCursor;
    /**
     * Owned product ids, rebuilt from the purchase database by startUsingService and extended by
     * PURCHASED callbacks; acquireProductInformation checks it. It stays null until
     * startUsingService runs.
     */
    private Set<String> mOwnedItems;
    private PurchaseDatabase mPurchaseDatabase;
    
    private IABPurchaseObserver mIABPurchaseObserver;
    private BillingService mBillingService;
    /**
     * Needed by startUsingService to manage the cursor and by restoreDatabase and the restore
     * callback to reach the activity preferences.
     */
    private Activity mActivity;

    // short-term storage of active purchases
    private Vector<String> mActivePurchases = new Vector<String>();
    
    // stash restored transactions per product id - see supported method restorePurchase(productId) below.
    private Vector<String> mActiveRestores = new Vector<String>();
    
    /**
     * Lowercases the configured default id so that the no-argument variants match the lowercased
     * keys used elsewhere. When the setting is absent the id stays null, and those variants log an
     * error instead of acting.
     */
    bfgPurchaseGoogle() {
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        if (mDefaultProductId != null) {
        	mDefaultProductId = mDefaultProductId.toLowerCase();
        }         
    }

    /**
     * Must run before startUsingService, restoreDatabase or any purchase call, since they use the
     * database, billing service and activity assigned here.
     */
    public void setupService(Activity activity) {
        mHandler = new Handler();
        mIABPurchaseObserver = new IABPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(activity);
        mActivity = activity;
        mPurchaseDatabase = new PurchaseDatabase(activity);
    }

    /**
     * Creates a fresh owned set on each call and fills it from the database. Ids that callbacks
     * added earlier are therefore dropped unless the database also holds them. The observer is
     * registered before the support check, and the result of that check is returned; when billing
     * is unsupported the set stays empty.
     */
    public boolean startUsingService() {
        mOwnedItems = new HashSet<String>();
        mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
        mActivity.startManagingCursor(mOwnedItemsCursor);

        ResponseHandler.register(mIABPurchaseObserver);
        
        boolean isSupported = false;
        // Check if billing is supported.
        if (mBillingService.checkBillingSupported()) {
           isSupported = true;

           // A second cursor is read and closed in the finally block, while mOwnedItemsCursor
           // stays open under the activity's management. Its "_id" column supplies the product
           // ids.
           Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
           if (cursor != null) {
               Set<String> ownedItems = new HashSet<String>();
               try {
                   int productIdCol =
                       cursor.getColumnIndexOrThrow("_id");
                   while (cursor.moveToNext()) {
                       String productId = cursor.getString(productIdCol);
                       ownedItems.add(productId);
                   }
               } finally {
                   cursor.close();
               }

               mOwnedItems.addAll(ownedItems);
           }
        }
        
        return isSupported;
    }
    
    public void resumeUsingService() {
        // Nothing to do
    }

    /**
     * Cancels a pending report connection from reportPurchaseCompletedSuccessfully and drops the
     * reference, so repeated calls do nothing more.
     */
    public void stopUsingService() {
        if ( mReportingConnection != null ) {
            mReportingConnection.cancelConnection();
            mReportingConnection = null;
        }
    }
    
    /**
     * Unregisters the observer first so no callback arrives while the database closes and the
     * service unbinds. The null checks cover a call made before setupService.
     */
    public void cleanupService() {
        ResponseHandler.unregister(mIABPurchaseObserver);
        if (mPurchaseDatabase != null) {
            mPurchaseDatabase.close();
        }
        if (mBillingService != null) {
            mBillingService.unbind();
        }
    }

    /**
     * Both vectors end up null, so this must be the last call on the object; later purchase,
     * restore or callback handling would read them.
     */
    public void destroy() {
        super.destroy();

        mActivePurchases.clear();
        mActivePurchases = null;
        
        mActiveRestores.clear();
        mActiveRestores = null;
    }

    /**
     * Posts a NOTIFICATION_PURCHASE_PRODUCTINFORMATION notification if the given
     * productId is among the locally owned items.
     * 
     * @returns true only if internet connection is active and the product is owned
     */
    public boolean acquireProductInformation( String productid ) {
    	// Passes true to checkForInternetConnection and returns false without logging when
    	// offline. For example, "Gems" becomes "gems" and succeeds only if that exact id was
    	// loaded from the database or recorded by a PURCHASED callback.
    	boolean result = false;
    	if (bfgManager.sharedInstance().checkForInternetConnection(true)) {
        	productid = productid.toLowerCase();
            if ( mOwnedItems.contains(productid) ) {
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", productid);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
                result = true;               
            } else {
                Log.d("bfgPurchase", "Unable to access information for product: " + productid);
            }
        }
        return result;        
    }  

    /**
     * Returns null when no default id is configured or when mProductInformation has no entry for
     * it.
     */
    public Hashtable<String, Object> productInformation() {
    	Hashtable<String, Object> result = null;
    	if (mDefaultProductId == null) {
    		Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
    	} else {
    		result = (Hashtable<String, Object>) mProductInformation.get(mDefaultProductId);
    	}
    	return result;
    }
    
    public Hashtable<String, Object> productInformation (String productid) {
        Hashtable<String, Object> result = null;
    	// A null id gives null instead of a lowercase failure.
    	if ( productid != null ) {
        	productid = productid.toLowerCase();
            result = (Hashtable<String, Object>) mProductInformation.get(productid);
        }
    	return result;
    }

    public boolean isPurchased(){
    	boolean result = false;
    	if (mDefaultProductId == null) {
    		Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
    	} else {
    		result = isPurchased(mDefaultProductId);
    	}
    	return result;
    }

    /**
     * A product counts as purchased only when the key saved under "PURCHASEKEY-" plus the
     * lowercased id equals the key genKeyForProductId produces now. Because the key is recomputed
     * on every check, any change to genKeyForProductId's output stops saved purchases from
     * matching.
     */
    public boolean isPurchased(String productid){
    	productid = productid.toLowerCase();
    	String storedkey = bfgSettings.getString("PURCHASEKEY-"+productid, "");
        String genkey = genKeyForProductId(productid);
    	return (genkey.compareTo(storedkey) == 0);
    }

    /**
     * Performs the purchase UI.
     */
    public boolean beginPurchase() {
    	boolean result = false;
    	if (mDefaultProductId == null) {
    		Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
    	} else {
    		result = beginPurchase(mDefaultProductId);
    	}
    	return result;
    }
    
    /**
     * @see beginPurchase()
     */
    public boolean beginPurchase (String productid) {
    	// Returns true whenever the device is online, whatever listeners do with ASKUSER. It first
    	// clears an active mark for the id, because completePurchase refuses to request an id that
    	// is still in mActivePurchases.
    	boolean result = true;
    	if (bfgManager.sharedInstance().checkForInternetConnection(true)) {
        	productid = productid.toLowerCase();
            cancelPurchase(productid);
            NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productid);
            NSNotificationCenter.defaultCenter().postNotification(msg, 0L);        	
        } else {
        	result = false;
        }
    	return result;
    }

    /**
     * Returns a boolean indicating whether or not the purchase is currently/actively being purchased.
     *
     * @returns true if this product is actively being purchased at the moment. else false. see @completePurchase
     */
    public boolean isPurchaseActive(){
    	boolean result = false;
    	if (mDefaultProductId == null) {
    		Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");    		    		
    	} else {
    		result = isPurchaseActive(mDefaultProductId);
    	}
    	return result;
    }

	/**
     * Returns a boolean indicating whether or not the purchase is currently/actively being purchased.
     * 
     * @returns true if this product is actively being purchased at the moment. else false. see @completePurchase
     */
    public boolean isPurchaseActive(String productid){
    	// True between a successful requestPurchase in completePurchase and removal by
    	// cancelPurchase or an observer callback.
    	productid = productid.toLowerCase();
        return mActivePurchases.contains(productid);
    }
    
    /** restore previously completed transactions */
    public void restorePurchase() {
    	if (mDefaultProductId == null) {
    		Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
    	} else {
    		restorePurchase(mDefaultProductId);
    	}    	
    }
    
    /**
     * @see restorePurchase()
     */
    public void restorePurchase (String productid) {
    	// An id stays in mActiveRestores until onPurchaseStateChange or onRequestPurchaseResponse
    	// removes it, and until then repeat calls for it send nothing. The restore response
    	// callback does not remove it.
    	productid = productid.toLowerCase();
        if (!mActiveRestores.contains(productid)) {
        	mActiveRestores.add(productid);
        	// restoreTransactions() has no productId parameter so currently restoring
        	// all transactions
            mBillingService.restoreTransactions();
            NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
            NSNotificationCenter.defaultCenter().postNotification(msg, 0L);	                           	
        }        	
    }   

    /**
     * Requests the purchase of the given product from the billing service.
     * 
     *  @param productid The product name; the default product is used if null.
     */
    public void completePurchase(String productid) {
        
    	// A null id falls back to the default id. The request goes out only when the id is not
    	// already active and reachability reports a nonzero status; otherwise FAILED is posted
    	// without contacting the service. For example, two quick calls for "gems" post STARTED and
    	// then FAILED. Only a successful request marks the id active.
    	boolean bRequestSucceeded = false;
    	
    	if ( productid == null )
    	{
    		productid = mDefaultProductId;
    	}
        
        productid = productid.toLowerCase();
    	if (!mActivePurchases.contains(productid) &&
                (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0) ) {
        	bRequestSucceeded = mBillingService.requestPurchase(productid, null);
        }
    	
    	NSNotification msg = null;
    	
    	if ( bRequestSucceeded ) {
    		msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
    		mActivePurchases.add(productid);
    	} else {
    		msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
    		Log.i("IAP", "completePurchase(String productid)" + "/" + "bRequestSucceeded=false" );
    	}
    	
    	NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
    }
    
    /**
     * Stop looking for a completed purchase and remove product id from active purchases.
     * 
     * @param productid The product name.
     */
    public void cancelPurchase(String productid) {
        // Only local tracking changes; the billing service is not told. completePurchase never
        // adds an id twice, so removing the first match clears it.
        productid = productid.toLowerCase();
        int i = mActivePurchases.indexOf(productid);
        if ( i != -1 ) {
        	mActivePurchases.removeElementAt(i);
        }
    }

    /*
     * @see com.telvator.bfglib.bfgPurchase#genKeyForProductId(java.lang.String)
     */
    protected String genKeyForProductId(String productid) {
        // Lowercasing here makes "Gems" and "gems" produce the same key, so keys saved by
        // callbacks and checked by isPurchased agree.
        return super.genKeyForProductId(productid.toLowerCase());
    }

    public void reportPurchaseCompletedSuccessfully() {
    	if (mDefaultProductId == null) {
    		Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
    	} else {
    		reportPurchaseCompletedSuccessfully(mDefaultProductId);
    	}
    }
    
    /**
     * @see bfgPurchase#reportPurchaseCompletedSuccessfully(java.lang.String)
     */
    public void reportPurchaseCompletedSuccessfully(String productid)
    {
        // Logs a purchase_successful event with the price from product information, or "" when the
        // id has none, plus the current playtime as a float string. It then builds the
        // notification URL: VAR_PROD_ID is filled in here and the other placeholders by
        // bfgUtils.replaceURLKeywords. The connection is kept in mReportingConnection so
        // stopUsingService can cancel it.
        productid = productid.toLowerCase();
        
        // report purchase-successful event through bfgReporting
        Hashtable<String, Object> pInfo = (Hashtable<String, Object>) mProductInformation.get(productid);
        String price = pInfo != null ? (String)(pInfo.get("price")) : "";
        String playtime = Float.toString(bfgManager.sharedInstance().currentPlaytime());
        Hashtable<String, String> dictionary = new Hashtable<String, String>(); 
        dictionary.put("productId", productid);
        dictionary.put("price", price);
        dictionary.put("playtime", playtime);
        bfgReporting.sharedInstance().logEvent("purchase_successful", dictionary);
        
        Log.d("bfgPurchase", "reportPurchaseCompletedSuccessfully: UDID: "+bfgUtils.bfgUDID());
        Log.d("bfgPurchase", "reportPurchaseCompletedSuccessfully: ProductID: "+productid);
        Log.d("bfgPurchase", String.format("reportPurchaseCompletedSuccessfully: BFGLIB V.: %08x",bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        
        String newURL = "VAR_SERVER/2/iap_notification.php?bfgudid=VAR_UDID&id=VAR_PROD_ID&bfglib=VAR_BFG_VER&datetime=VAR_TIMESTAMP_PST";
        newURL = newURL.replaceAll("VAR_PROD_ID", productid);
        Log.d("bfgPurchase", "reportPurchaseCompletedSuccessfully: URL: "+bfgUtils.replaceURLKeywords(newURL));
        
        mReportingConnection = new bfgURLConnection(bfgUtils.replaceURLKeywords(newURL),this);
        mReportingConnection.start();
    }
    
    /**
     * Initialize the database to restore purchased items
     */
    private void restoreDatabase() {
        // Runs from onBillingSupported(true). It restores all transactions until a successful
        // restore response sets DB_INITIALIZED in this activity's private preferences.
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
            if (!initialized) {
                mBillingService.restoreTransactions();
            }        	
        }
    }

    /**
     * Logging for developer info.
     */
    private void logProductActivity(String product, String activity) {
        Log.d("bfgPurchase", "Activity '" + activity + "' logged for product '" + product + "'");
    }

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Marketplace
     * transactions occur.
     */
    private class IABPurchaseObserver extends PurchaseObserver {
        public IABPurchaseObserver(Handler handler) {
            super(bfgManager.getParentViewController(), handler);
        }

        /**
         * Supported billing leads to the one-time database restore; unsupported billing posts
         * RESTORE_FAILED with a null object.
         */
        @Override
        public void onBillingSupported(boolean supported) {
            Log.i("bfgPurchase", "supported: " + supported);

            if (supported) {
                restoreDatabase();
            } else {
            	NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null); 
            	NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
            }
        }

        /**
         * Only PURCHASED records ownership, and it writes and saves the key before announcing
         * success. Every state removes itemId from the active purchase and restore lists and
         * requeries the owned cursor. itemId is used as received, not lowercased.
         */
        @Override
        public void onPurchaseStateChange(bfgPurchaseConsts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            Log.i("IAP", "onPurchaseStateChange()" + " "+ "itemId: " + itemId + " " + purchaseState);
            Log.i("bfgPurchase", "onPurchaseStateChange()" + " "+ "itemId: " + itemId + " " + purchaseState);

            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }

            if (purchaseState == bfgPurchaseConsts.PurchaseState.PURCHASED) {
                mOwnedItems.add(itemId);
                String keyname = "PURCHASEKEY-" + itemId;
                String storekey = genKeyForProductId(itemId);
                bfgSettings.set(keyname, storekey);
                bfgSettings.write();
            	NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", itemId);
            	NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
            }
            mActivePurchases.remove(itemId);
            mActiveRestores.remove(itemId);
            mOwnedItemsCursor.requery();
        }

        /**
         * RESULT_OK leaves the id active while onPurchaseStateChange is awaited. A cancel or any
         * other code clears it, so completePurchase can try again. These notifications carry a
         * null object, whereas completePurchase passes the id.
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                bfgPurchaseConsts.ResponseCode responseCode) {
            Log.i("IAP", "onRequestPurchaseResponse" + "/" + responseCode );
            Log.d("bfgPurchase", request.mProductId + ": " + responseCode);
            if (responseCode == bfgPurchaseConsts.ResponseCode.RESULT_OK) {
                Log.i("bfgPurchase", "purchase was successfully sent to server");
                logProductActivity(request.mProductId, "sending purchase request");
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", null);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
            } else if (responseCode == bfgPurchaseConsts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i("bfgPurchase", "user canceled purchase");
                logProductActivity(request.mProductId, "dismissed purchase dialog");
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CANCELLED", null);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
                mActivePurchases.remove(request.mProductId);
                mActiveRestores.remove(request.mProductId);                
            } else {
                Log.i("bfgPurchase", "purchase failed");
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", null);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
                mActivePurchases.remove(request.mProductId);
                mActiveRestores.remove(request.mProductId);
            }
        }

        /**
         * Only RESULT_OK commits DB_INITIALIZED. An error leaves it unset, so the next
         * supported-billing callback restores again. mActiveRestores is not changed here.
         */
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                bfgPurchaseConsts.ResponseCode responseCode) {
            if (responseCode == bfgPurchaseConsts.ResponseCode.RESULT_OK) {
                Log.d("bfgPurchase", "completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
                
        		// Notify interested parties of success
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", null);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
            } else {
                Log.d("bfgPurchase", "RestoreTransactions error: " + responseCode);
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
            }
        }
    }


    public String getAppstoreName() {

    	return appstoreName;
    }

    /**
     * Returns "" instead of null when no user has been set.
     */
    public String getCurrentUser() {
        return mCurrentUserId == null ? "" : mCurrentUserId;
    }

    /**
     * Fills the support id placeholder of the fixed URL template.
     */
    public String getSupportURL() {
        return "http://www.support.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", "1801");
    }

    /**
     * Stored without checks; a null value makes getCurrentUser return "".
     */
    public void setCurrentUser(String userId) {
        mCurrentUserId = userId;
    }
}
