/*
 * Connects the generic purchase layer to the Amazon in-app purchasing library. It starts
 * item-data, purchase and purchase-updates requests through PurchasingManager, and handles their
 * answers in callback methods that update shared state and post NSNotification messages. Each
 * purchase or restore in flight is tracked by lowercased product id. Ownership is persisted in
 * bfgSettings under a per-user key, and isPurchased checks that key. setupService must run before
 * startUsingService, because the observer is built from the stored activity.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.telvator.purchase.amazon.bfgPurchasingObserver;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

class bfgPurchaseAmazon extends bfgPurchase implements bfgURLConnectionListener
{
	private static final String appstoreName = "amazon";
	/**
	 * Maps product id to the request id from initiatePurchaseRequest. A present key blocks a
	 * second purchase of that id, and findKeyForValue uses the request id in a response to get
	 * back to the product.
	 */
	private Hashtable<String,String> mActivePurchases;
	/**
	 * Maps product id to its purchase-updates request id. Only the key is checked later, when
	 * receipts arrive.
	 */
	private Hashtable<String,String> mActiveRestores;
	/**
	 * SKUs whose item-data request has not been answered yet. They are added in
	 * acquireProductInformation, removed in onProductInfoRetrieved, and read nowhere else in this
	 * class.
	 */
	private Vector<String> mActiveProductRequests;
	private Activity mActivity;
	
	bfgPurchaseAmazon()
	{
		super();
		
		mActivePurchases = new Hashtable<String,String>();
		mActiveRestores = new Hashtable<String,String>();
		mActiveProductRequests = new Vector<String>();
		
		mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
		// The default id is lowercased to match the keys that restorePurchase, completePurchase
		// and cancelPurchase build, since each of them lowercases its argument.
		if (mDefaultProductId != null) {
			mDefaultProductId = mDefaultProductId.toLowerCase();
		}		
	}

	@Override
	public void setupService(Activity activity)
	{
		mActivity = activity;
	}
	
	@Override
	public boolean startUsingService()
	{
		// Uses the activity stored by setupService, so the call order matters.
		bfgPurchasingObserver observer = new bfgPurchasingObserver(mActivity);
		PurchasingManager.registerObserver(observer);
		
		return true;
	}
	
	@Override
	public void resumeUsingService()
	{
		// Starts an asynchronous user-id request; nothing here waits for its answer.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	@Override
	public void stopUsingService()
	{
	}
	
	@Override
	public void cleanupService()
	{
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		
		// The tables are nulled after clearing, so this instance must not be used after destroy.
		mActivePurchases.clear();
		mActivePurchases = null;
		
		mActiveRestores.clear();
		mActiveRestores = null;
		
		mActiveProductRequests.clear();
		mActiveProductRequests = null;
	}
	
	@Override
	public boolean acquireProductInformation(String productid)
	{
		// Returns false only when there is no connection. Otherwise the result arrives later
		// through onProductInfoRetrieved, and the id is used as given, without lowercasing.
		boolean connected = true;
		if( !bfgManager.sharedInstance().checkForInternetConnection(true) )
		{
			connected = false;
		}
		else
		{
			Set<String> setSkus = new HashSet<String>();
			setSkus.add(productid);
			PurchasingManager.initiateItemDataRequest(setSkus);
			mActiveProductRequests.add(productid);
		}
		return connected;		
	}
	
	@Override
	public Hashtable<String,Object> productInformation()
	{
		// These default-id helpers log the missing setting but still delegate with a null id.
		if (mDefaultProductId == null) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		return productInformation(mDefaultProductId);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Hashtable<String,Object> productInformation(String productid)
	{
		return (Hashtable<String,Object>) mProductInformation.get(productid);
	}
	
	@Override
	public boolean isPurchased()
	{
		if (mDefaultProductId == null) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		return isPurchased(mDefaultProductId);
	}
	
	@Override
	public boolean beginPurchase()
	{
		if (mDefaultProductId == null) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		return beginPurchase(mDefaultProductId);
	}
	
	@Override
	public boolean beginPurchase(String productid)
	{
		boolean connected = true;
		if( !bfgManager.sharedInstance().checkForInternetConnection(true) ) {
			connected = false;
		} else {
			// Nothing is bought here. This drops any tracked purchase for the id and asks
			// listeners to confirm with the user. The store request itself is made in
			// completePurchase.
			cancelPurchase(productid);
			NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productid);
			NSNotificationCenter.defaultCenter().postNotification(msg, 0L);				
		}
		return connected;
	}
	
	public boolean isPurchaseActive()
	{
		if (mDefaultProductId == null) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		return isPurchaseActive(mDefaultProductId);
	}
	
	public boolean isPurchaseActive(String productid)
	{
		// Expects a lowercased id; "Gem" will not match a tracked "gem".
		return mActivePurchases.containsKey(productid);
	}
	
	@Override
	public void restorePurchase()
	{
		if (mDefaultProductId == null) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		restorePurchase(mDefaultProductId);
	}
	
	@Override
	public void restorePurchase(String productid)
	{
		productid = productid.toLowerCase();
		// Only one restore request per product can be pending. For example, two calls to
		// restorePurchase("Gem") before any answer send one request and post one STARTED
		// notification. Offset.BEGINNING asks for the whole receipt history.
		if( !mActiveRestores.containsKey(productid) )
		{
			String requestId = PurchasingManager.initiatePurchaseUpdatesRequest( Offset.BEGINNING );
			mActiveRestores.put(productid,requestId);
			
			NSNotification startMsg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
			NSNotificationCenter.defaultCenter().postNotification(startMsg, 0L);
		}
	}
	
	@Override
	public void completePurchase(String productid)
	{
		boolean bRequestSucceeded = false;
		// A null id falls back to the default product.
		if(productid==null)
			productid = mDefaultProductId;
		
		//force lowercase
		productid = productid.toLowerCase();

		String requestId = null;
		
		// A purchase is requested only when none is tracked for the id and reachability is
		// nonzero. Otherwise, or when the request id is null, FAILED is posted. That includes a
		// second tap while a purchase is still in flight.
		if( !mActivePurchases.containsKey(productid) && 
			(bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0) ) {
			requestId = PurchasingManager.initiatePurchaseRequest(productid);
			
			if(requestId != null) {
				bRequestSucceeded = true;
			} else {
				bRequestSucceeded = false;
			}
		}
		
		NSNotification msg;
		if( bRequestSucceeded )
		{
			msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
			
			// The request id is stored so that onPurchaseTaskComplete can map a FAILED or
			// ALREADY_ENTITLED response back to this product.
			mActivePurchases.put(productid,requestId);
		}
		else
		{
			msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
		}
		
		NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
	}
	
	public void cancelPurchase(String productid)
	{
		productid = productid.toLowerCase();
		// Forgets only the local tracking and makes no store call. A later response for that
		// request then finds no product through findKeyForValue.
		if( mActivePurchases.containsKey(productid) )
		{
			mActivePurchases.remove(productid);
		}
	}
	
	@Override
	protected String genKeyForProductId(String productid)
	{
		return super.genKeyForProductId(productid);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void reportPurchaseCompletedSuccessfully(String productid)
	{
		Hashtable<String,Object> pInfo = (Hashtable<String,Object>) mProductInformation.get(productid);
		// If no product information was fetched, the price is reported as an empty string.
		String price = pInfo != null ? (String)pInfo.get("price") : "";
		String elapsedPlaytime = Float.toString(bfgManager.sharedInstance().currentPlaytime());
		
		Hashtable<String,String> dictionary = new Hashtable<String,String>();
		dictionary.put("productId", productid);
		dictionary.put("price", price);
		dictionary.put("playtime", elapsedPlaytime);
		bfgReporting.sharedInstance().logEvent("purchase_successful", dictionary);

		// Now tell the server
		Log.d("bfgPurchase", "reportPurchaseCompletedSuccessfully: UDID: "+bfgUtils.bfgUDID());
		Log.d("bfgPurchase", "reportPurchaseCompletedSuccessfully: ProductID: "+productid);
		Log.d("bfgPurchase", String.format("reportPurchaseCompletedSuccessfully: BFGLIB V.: %08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
		String newURL = "VAR_SERVER/2/iap_notification.php?bfgudid=VAR_UDID&id=VAR_PROD_ID&bfglib=VAR_BFG_VER&datetime=VAR_TIMESTAMP_PST";
		// Only VAR_PROD_ID is filled in here; bfgUtils.replaceURLKeywords fills in the other
		// placeholders. This object receives the connection's callbacks.
		newURL = newURL.replaceAll("VAR_PROD_ID", productid);
		Log.d("bfgPurchase", "reportPurchaseCompletedSuccessfully: URL: "+bfgUtils.replaceURLKeywords(newURL));
		bfgURLConnection request = new bfgURLConnection(bfgUtils.replaceURLKeywords(newURL), this);
		request.start();
	}
	
	private String generateKey(String productid)
	{
		// The key includes the current user, so ownership is stored per user, and keys saved under
		// a different user id are not found.
		return "PURCHASEKEY-"+productid+"-"+getCurrentUser();
	}
	
	@Override
	public boolean isPurchased(String productid)
	{
		productid = productid.toLowerCase();
		final String storedkey = bfgSettings.getString(generateKey(productid), "");
		final String genkey = genKeyForProductId(productid);
		
		// Ownership holds only when the value saved at purchase or restore time equals the value
		// genKeyForProductId gives now for the same id. A missing setting reads as the empty
		// string.
		if( genkey.equals(storedkey) )
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public String getCurrentUser()
	{
		// Prefers the in-memory id, then the persisted one, then the empty string.
		return (String) (mCurrentUserId != null ? mCurrentUserId : bfgSettings.get("iap_amzn_user_id", ""));
	}
		
	@Override
	public void setCurrentUser(String userId)
	{
		mCurrentUserId = userId;
		
		// A null id clears only the in-memory value. The persisted id stays, and getCurrentUser
		// falls back to it.
		if( userId != null )
		{	
			NSNotification userIdMsg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", userId);
			NSNotificationCenter.defaultCenter().postNotification(userIdMsg, 0L);
			
			bfgSettings.set("iap_amzn_user_id", userId);
			bfgSettings.write();
		}
	}
	
	@Override
	public void onProductInfoRetrieved(Item item)
	{
		Hashtable<String,String> itemInfo = new Hashtable<String,String>();
		itemInfo.put("price", item.getPrice());
		itemInfo.put("title", item.getTitle());
		itemInfo.put("description", item.getDescription());
		// Stored under the SKU exactly as returned. The notification carries no object, so
		// listeners look the data up again through productInformation.
		mProductInformation.put(item.getSku(), itemInfo);
		
		mActiveProductRequests.remove(item.getSku());
		
		NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().postNotification(msg, 0L);		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onPurchaseTaskComplete(PurchaseResponse purchaseResponse)
	{	
		String results_str = null;
		
		Receipt receipt = purchaseResponse.getReceipt();
		String requestId = purchaseResponse.getRequestId();
		
		String productid = null;
		
		switch(purchaseResponse.getPurchaseRequestStatus())
		{
			case SUCCESSFUL:
				// With a null receipt nothing is recorded and no event is logged. Tracking is
				// cleared by the receipt's SKU, not by request id.
				if( receipt != null )
				{
					productid = receipt.getSku();
					String keyname = generateKey(productid);
					String storekey = genKeyForProductId(productid);
					
					bfgSettings.set(keyname, storekey);
					bfgSettings.write();

					mActivePurchases.remove(productid);
					
					NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productid);
					NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
					
					bfgGameReporting.sharedInstance().logPurchaseSuccessful(productid);
					results_str = "purchase_successful";
				}
				break;
				
			case ALREADY_ENTITLED:
				Log.d("bfgPurchase", "User already owns requested" );
				// An already owned product is recorded as owned and announced as a restore rather
				// than a purchase. The event is logged even when the request id matches no tracked
				// product.
				productid = findKeyForValue( mActivePurchases, requestId );
				if( productid != null )
				{
					mActivePurchases.remove(productid);
					String keyname = generateKey(productid);
					String storekey = genKeyForProductId(productid);

					bfgSettings.set(keyname, storekey);
					bfgSettings.write();
					
					NSNotification restoreMsg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productid);
					NSNotificationCenter.defaultCenter().postNotification(restoreMsg, 0L);
				}
				results_str = "purchase_successful";
				break;			
			
			case FAILED:
			case INVALID_SKU:
				Log.d("bfgPurchase", "Purchase task failed" );
				results_str = "purchase_error";
				productid = findKeyForValue( mActivePurchases, requestId );
				if( productid != null )
					mActivePurchases.remove(productid);
				
				// FAILED is posted even when productid is null because the request was no longer
				// tracked.
				NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
				break;
		}
		
		if( results_str != null )
		{
			String elapsedPlayTime = Float.toString(bfgManager.sharedInstance().currentPlaytime());
			Hashtable<String,Object> pInfo = (Hashtable<String,Object>) mProductInformation.get(productid);
			String price = pInfo != null ? (String) pInfo.get("price") : "";
			// For example, this gives "purchase_error gem 0.99", or "purchase_successful null "
			// when no product was found and no price is known.
			String strEventParams = results_str + " " + productid + " " + price;
			Hashtable<String,String> dictionary = new Hashtable<String,String>();
			dictionary.put("Result", strEventParams);
			dictionary.put("playtime", elapsedPlayTime);
			bfgReporting.sharedInstance().logEvent("purchase_attempted", dictionary);
		}
	}
	
	@Override
	public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		String productid = null;
		
		switch( purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() )
		{
			case SUCCESSFUL:
				
				for( Receipt receipt: purchaseUpdatesResponse.getReceipts())
				{
					switch( receipt.getItemType() )
					{
						case ENTITLED:
						case SUBSCRIPTION:
							productid = receipt.getSku();
							// Only receipts whose SKU has a pending restore are applied. A product
							// missing from the receipts stays in mActiveRestores, so
							// restorePurchase sends no new request for it.
							if( mActiveRestores.containsKey(productid) )
							{
								mActiveRestores.remove(productid);
								String keyname = generateKey(productid);
								String storekey = genKeyForProductId(productid);

								bfgSettings.set(keyname, storekey);
								bfgSettings.write();
								
								NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productid);
								NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
							}
							break;
					}
				}
				
				break;

			case FAILED:

				// productid is still null on this path, and mActiveRestores is left as it was.
				NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", productid);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
				break;
		}
	}
	
	// Returns the first key whose value equals strFind, or null if none matches
	public static String findKeyForValue( Hashtable<String,String> table, String strFind )
	{
		Set<String> keySet = table.keySet();
		Iterator<String> iterator = keySet.iterator();
		String strResult = null;
		// A linear scan. A null strFind matches nothing and yields null.
		while( iterator.hasNext() )
		{
			String strKey = iterator.next();
			String strValue = table.get(strKey);
			if( strValue.equals(strFind) )
			{
				strResult = strKey;
				break;
			}
		}
		return strResult;
	}
	
	@Override
	public String getAppstoreName()
	{
		return appstoreName;
	}
	
	@Override
	public String getSupportURL()
	{
		// Only VAR_SUPPORT_ID is substituted here; VAR_COUNTRY_CODE remains in the returned
		// string.
		return "http://www.telvator.VAR_COUNTRY_CODE/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", "1873");
	}
}
