/*
 * Shows one ad as a tappable image button and handles the tap. The static createFromAd builds a
 * bfgadsViewBFG only for ads of type "bfg" that are also listed in the "allowed_ad_types" setting,
 * and otherwise returns null. The new view is then set up through initWithAd, which stores the
 * controller, the orientation and the ad and reports that the ad was shown. onClick reads the
 * stored ad, so initWithAd has to run first. On a tap, an app store URL with the "action" scheme
 * is posted as a notification, and any other URL goes to bfgManager.navigateToURL.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.net.URI;
import java.util.Vector;

public class bfgadsView extends ImageButton implements View.OnClickListener {
	private static final String TAG = "bfgadsView";
	
	// Fields -----
	private bfgAdsController myAdController;
	private bfgad myAd;
	private int myAdOrientation;

	// Methods: Accessors -----
	public final bfgAdsController getmyAdController() {
		return myAdController;
	}

	public final void setmyAdController(bfgAdsController _myAdController) {
		myAdController = _myAdController;
	}

	public final bfgad getmyAd() {
		return myAd;
	}

	public final void setmyAd(bfgad _myAd) {
		myAd = _myAd;
	}

	public final int getmyAdOrientation() {
		return myAdOrientation;
	}

	public final void setmyAdOrientation(int _myAdOrientation) {
		myAdOrientation = _myAdOrientation;
	}

	
	/**
	 * Returns true only when both arguments are non-null and some element matches s under
	 * compareTo. A null vector or a null string gives false.
	 */
	private static boolean stringInVector(Vector<String> v, String s) {
		if(v != null && s != null) {
			for(int ix=0; ix < v.size(); ++ix) {
				if(v.get(ix).compareTo(s) == 0) 
					return true;
			}
		}
		
		return false;
	}
	
	// Methods: Lifecycle -----
	public bfgadsView(Context _context) {
		super(_context);
	}
	
/** 
 * Creates a view for the given ad if its type is recognized and allowed by the
 * 'allowed_ad_types' setting.
 * 
 * @param _ad
 * @param _controller
 * @param _orientation
 * @return the ad view, or null if the ad cannot be displayed
 */
	public static bfgadsView createFromAd(bfgad _ad, bfgAdsController _controller, int _orientation){

		bfgadsViewBFG adView=null;
		
		// The setting is cast unchecked to a vector of type names. When it is absent, an empty
		// vector takes its place, so the membership check below fails and no view is made.
		Vector<String> allowedTypes = (Vector<String>) bfgSettings.get("allowed_ad_types",  null);
		if(allowedTypes == null ) {
			allowedTypes = new Vector<String>();
			Log.d(TAG, "createFromAd(): Warning: 'allowed_ad_types' setting was missing; no ads will be displayed");
		} else if(allowedTypes.size() == 0) {
			Log.d(TAG, "createFromAd(): Warning: No ad types found in 'allowed_ad_types' setting; no ads will be displayed");
		}
		
		// Only "bfg" is a known type. A "bfg" ad that is missing from the allowed list returns
		// null without logging. For example, allowed ["bfg"] gives a view, and an empty list gives
		// null.
		if (_ad.getadtype().compareTo("bfg") == 0) {
			if(stringInVector(allowedTypes, _ad.getadtype())) {
				adView = new bfgadsViewBFG(_controller.getadParent());
				adView.initWithAd(_ad, _controller, _orientation);
			}
		} else {
			Log.d(TAG, "bfgadsView::createFromAd did not recognize an ad of the type:'" + _ad.getadtype() + "'");
		}

		return adView;
	}

	public void initWithAd(bfgad _ad, bfgAdsController _controller, int _orientation) {
		myAdController = _controller;
		
		// allow a default orientation
		if (_orientation == 0) {
			myAdOrientation = bfgUtils.getDeviceOrientation();
		}
		else {
			myAdOrientation = _orientation;
		}

		myAd = _ad;
		
		// Each initialization sends the ad's bundle identifier through logDataAppendUnique and
		// increments counter 31.
		bfgReporting.sharedInstance().logDataAppendUnique(30, _ad.getbundleIdentifier());
		bfgReporting.sharedInstance().logDataIncrement(31);
	}	   
	
	// No adjustment is needed for the base view
	private void adjustAdForView() {}

	/**
	 * adjustAdForView runs after the ImageButton's own layout, so it sees the final bounds.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		adjustAdForView();
	}

	public void onClick(View v) {
		{
			URI uri = null;
			// An ad without an app store URL ignores taps completely, including the reporting.
			if (myAd.getappstoreUrl() != null) {
				bfgReporting.sharedInstance().logEvent("adBanner_tapped");
				bfgReporting.sharedInstance().logDataAppend(32, myAd.getbundleIdentifier());
				bfgManager.sharedInstance().setSessionEndEvent("ad");
				
				// If parsing fails, uri stays null and the raw string goes to navigateToURL. With
				// "action:foo", the scheme is "action" and "foo" is posted as the notification
				// object.
				try {
					uri = new URI(myAd.getappstoreUrl());
				} catch (Exception e) {
					Log.d(TAG, "Exception encountered handling ad click: " + e.toString());
				}
				// "action:" URLs are posted as a notification instead of being opened
				if (uri != null && uri.getScheme() != null && uri.getScheme().compareTo("action") == 0) {
					NSNotification msg = NSNotification.notificationWithName("BFGADS_NOTIFICATION_TAPACTION", uri.getSchemeSpecificPart());
					NSNotificationCenter.defaultCenter().postNotification(msg, 0);
				}
				else {
					bfgManager.sharedInstance().navigateToURL(myAd.getappstoreUrl(), false);
				}
			}
		}
	}

	/**
	 * The base view always reports itself as loaded.
	 */
	public boolean isLoaded() {
		return true;
	}
}
