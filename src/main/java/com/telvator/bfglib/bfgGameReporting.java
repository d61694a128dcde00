/*
 * Turns game events into bfgReporting calls through a lazily created singleton. Most methods call
 * logDataIncrement with a numeric key, some also pass an id to logDataAppend, and each logs a
 * named event, often with the id added to the name. The only state, purchaseLocation, starts as
 * "undefined". The purchase menu or paywall methods set it to "main" or "paywall", and every later
 * successful purchase reports it.
 */
package com.telvator.bfglib;

import java.util.Hashtable;

public class bfgGameReporting {
	private static bfgGameReporting z_sharedInstance = null;
	/**
	 * Last purchase screen shown; read by both logPurchaseSuccessful overloads and never reset
	 * after a purchase.
	 */
	private String purchaseLocation = null;

	// Constants
	public static final int BFG_PURCHASE_BUTTON_BUY = 0;
	public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
	public static final int BFG_PURCHASE_BUTTON_LATER = 2;
	public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;

	/**
	 * The first call creates the instance and sets purchaseLocation to "undefined"; later calls
	 * return that same object.
	 */
	public static bfgGameReporting sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgGameReporting();
			z_sharedInstance.purchaseLocation = "undefined";
		}
		return z_sharedInstance;
	}
		
	
	public void logMainMenuShown()
	{
		bfgReporting.sharedInstance().logDataIncrement(37);
		bfgReporting.sharedInstance().logEvent("MainMenuShown");
	}

	public void logRateMainMenuCanceled()
	{
		bfgReporting.sharedInstance().logDataIncrement(38);
		bfgReporting.sharedInstance().logEvent("RateMainMenuCanceled");
	}

	public void logOptionsShown()
	{
		bfgReporting.sharedInstance().logDataIncrement(39);
		bfgReporting.sharedInstance().logEvent("OptionsShown");
	}

	/**
	 * Notifies bfgPurchase first, then sends key 40 with the current purchaseLocation.
	 */
	public void logPurchaseSuccessful()
	{
   		bfgPurchase.sharedInstance().reportPurchaseCompletedSuccessfully();

		bfgReporting.sharedInstance().logData(40, purchaseLocation);
		bfgReporting.sharedInstance().logEvent("PurchaseSuccessful");
	}

	/**
	 * Same as the overload above, but passes purchaseID to bfgPurchase and appends it to the event
	 * name: "gold" gives "PurchaseSuccessful_gold".
	 */
	public void logPurchaseSuccessful(String purchaseID)
	{
   		bfgPurchase.sharedInstance().reportPurchaseCompletedSuccessfully(purchaseID);

		bfgReporting.sharedInstance().logData(40, purchaseLocation);
		bfgReporting.sharedInstance().logEvent("PurchaseSuccessful_" + purchaseID);
	}

	public void logPurchaseMainMenuShown()
	{
		// Written on the singleton, so the next logPurchaseSuccessful on the shared instance
		// reports "main".
		z_sharedInstance.purchaseLocation = "main";
		bfgReporting.sharedInstance().logDataIncrement(41);
		bfgReporting.sharedInstance().logEvent("PurchaseMainMenuShown");
	}

	/**
	 * paywallID goes both to logDataAppend under key 42 and to logData under key 44, while key 43
	 * is incremented.
	 */
	public void logPurchasePayWallShown(String paywallID)
	{
		z_sharedInstance.purchaseLocation = "paywall";
		bfgReporting.sharedInstance().logDataAppend(42, paywallID);
		bfgReporting.sharedInstance().logDataIncrement(43);
		bfgReporting.sharedInstance().logData(44, paywallID);
		bfgReporting.sharedInstance().logEvent("PurchasePayWallShown_" + paywallID);
	}

	/**
	 * Level and mini-game methods share one pattern: append the id under one key, increment the
	 * following key, and log an event named with the id, e.g. levelID "3" logs "LevelStart_3".
	 */
	public void logLevelStart(String levelID)
	{
		bfgReporting.sharedInstance().logDataAppend(46, levelID);
		bfgReporting.sharedInstance().logDataIncrement(47);
		bfgReporting.sharedInstance().logEvent("LevelStart_" + levelID);
	}

	public void logLevelFinished(String levelID)
	{
		bfgReporting.sharedInstance().logDataAppend(48, levelID);
		bfgReporting.sharedInstance().logDataIncrement(49);
		bfgReporting.sharedInstance().logEvent("LevelFinished_" + levelID);
	}

	public void logMiniGameStart(String miniGameID)
	{
		bfgReporting.sharedInstance().logDataAppend(50, miniGameID);
		bfgReporting.sharedInstance().logDataIncrement(51);
		bfgReporting.sharedInstance().logEvent("MiniGameStart_" + miniGameID);
	}

	/**
	 * Keys follow their own order, not method order: skipped uses 54/55 while finished uses 52/53.
	 */
	public void logMiniGameSkipped(String miniGameID)
	{
		bfgReporting.sharedInstance().logDataAppend(54, miniGameID);
		bfgReporting.sharedInstance().logDataIncrement(55);
		bfgReporting.sharedInstance().logEvent("MiniGameSkipped_" + miniGameID);
	}

	public void logMiniGameFinished(String miniGameID)
	{
		bfgReporting.sharedInstance().logDataAppend(52, miniGameID);
		bfgReporting.sharedInstance().logDataIncrement(53);
		bfgReporting.sharedInstance().logEvent("MiniGameFinished_" + miniGameID);
	}

	public void logAchievementEarned(String achievementID)
	{
		bfgReporting.sharedInstance().logDataAppend(56, achievementID);
		bfgReporting.sharedInstance().logDataIncrement(57);
		bfgReporting.sharedInstance().logEvent("AchievementEarned_" + achievementID);
	}

	/**
	 * Logs only the event, with no numeric key.
	 */
	public void logTellAFriendTapped()
	{
		bfgReporting.sharedInstance().logEvent("tellfriend_btn_tapped");
	}

	/**
	 * Maps the button constant to the word sent as the "button" parameter.
	 */
	public void logIAPButtonTapped(int purchaseButton)
	{
		String purchaseButtonString;
		switch (purchaseButton)
		{
			case BFG_PURCHASE_BUTTON_BUY:
				purchaseButtonString = "buy";
				break;
			case BFG_PURCHASE_BUTTON_RESTORE:
				purchaseButtonString = "restore";
				break;
			case BFG_PURCHASE_BUTTON_LATER:
				purchaseButtonString = "later";
				break;
			case BFG_PURCHASE_BUTTON_CLOSE:
				purchaseButtonString = "close";
				break;
			default:
				// An unknown value sends an empty string; a non-null value is needed because
				// Hashtable rejects null values.
				purchaseButtonString = "";
		}

		Hashtable<String,String> dictionary = new Hashtable <String,String> ();
		dictionary.put("button", purchaseButtonString);
		bfgReporting.sharedInstance().logEvent("IAP_btn_tapped", dictionary);
	}

	public void logGameCompleted()
	{
		bfgReporting.sharedInstance().logDataIncrement(45);
		bfgReporting.sharedInstance().logEvent("GameCompleted");
	}
}
