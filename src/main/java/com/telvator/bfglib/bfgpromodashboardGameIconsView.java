/*
 * A promo dashboard panel that shows a bold title above a horizontally scrolling table. The table
 * has one row of game icons and one row of captions, built from the "icons.json" data. start()
 * must run before anything else: it creates the title, which onRearrangeViews reads, and the
 * scroll view that wraps the table. It also arranges a one-time intro animation that starts after
 * the first layout. The constructor subscribes to BFG_NOTIFICATION_ICONS_UPDATED, which reloads
 * the icons into the same table and reapplies sizes for the current orientation. destroy() removes
 * that subscription. All size tables are indexed by the inherited mResType, and the orientation
 * comes from the inherited mLandscape.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgpromodashboardGameIconsView extends bfgpromodashboardBaseView implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Value in milliseconds. It is used both as the delay before the intro scroll and as the
	 * length of the scroll itself.
	 */
	private static final int kIconsScrollDuration = 1000;
	private static final int kTitleLabelTextColor = 0xffffffff;

	/**
	 * With these IDs, the scroll view can use a RelativeLayout BELOW rule against the title.
	 */
	private static final int TITLE_ID = 0x3001;
	private static final int SCROLLVIEW_ID = 0x3002;
	
	/**
	 * Keeps the intro scroll to at most once per instance, even if start() is called again.
	 */
	private boolean mHasScrolledIcons = false;	
	private Vector<bfgpromoDropShadowIcon> mGameIcons;
	private TextView mTitle;
	private TableLayout mIconTable;
	private TableRow mIconRow;
	private TableRow mLabelRow;
	private HorizontalScrollView mScrollView;
	
	// RES-SPECIFIC CONSTS | resources referenced by the member variable: mResType -----
	private static final int[] kTitleTextSizes = {17, 16, 18, 16};
	/**
	 * Each per-resolution table has four entries, so mResType must be in 0..3. For example,
	 * mResType 1 gives 12 px captions.
	 */
	private static final int[] kCaptionTextSizes = {18, 12, 18, 12};
	
	/**
	 * kIconSizes and kIconPadding are used in landscape, and the Portrait variants when mLandscape
	 * is false.
	 */
	private static final int[]	kIconSizes = {86, 96, 105, 105};
	private static final int[]	kIconSizesPortrait = {86, 96, 105, 105};
	private static final int[]	kScrollViewMarginTop = {0, 9, 11, 11};
	// padding
	private static final int[][] kIconPadding = {
		{6, 3, 6, 1},
		{0, 0, 0, 0},
		{0, 0, 0, 2},
		{0, 0, 0, 2}
	};
	/**
	 * Padding rows are in setPadding order: left, top, right, bottom. The first icon's left value
	 * is replaced with 0, so the row starts flush.
	 */
	private static final int[][] kIconPaddingPortrait = {
		{8, 10, 9, 1},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0}
	};	
	
	
	public bfgpromodashboardGameIconsView(Context _context) {
		super(_context);
		
        //register for icon update notification
        NSNotificationCenter.defaultCenter().addObserver(this, "iconsUpdate", "BFG_NOTIFICATION_ICONS_UPDATED", null);
	}

	// NSNotification delegate method
	public void iconsUpdate(NSNotification msg) {		
		// Rebuilds the icon and label rows in place; the scroll view is created only once, so it
		// is not added twice. The new icons then take the sizes of the current orientation.
		setupScrollView();
		// onRearrangeViews reads mTitle, so this notification is only handled correctly after
		// start() has created it.
		onRearrangeViews();
	}
	
	public void start() {
		// Setup and add title
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			mTitle = new TextView(getContext());
			mTitle.setId(TITLE_ID);
			mTitle.setText(bfgStrings.stringFromKey("bfgpromodashboard/seemoregames"));
			mTitle.setTextColor(kTitleLabelTextColor);
			mTitle.setLayoutParams(lp);
			mTitle.setShadowLayer(0.75f, 2.0f, 2.0f, 0x88000000);   // 0.75 blur, 2 X offset, 2 Y offset, black with alpha 88

			mTitle.setTypeface(Typeface.DEFAULT_BOLD);
			addView(mTitle);
		}
		
		// Setup, add, and animate icon table
		setupScrollView();
		if (!mHasScrolledIcons) {
			animateScrollView();
			mHasScrolledIcons = true;
		}

	}
	
	public void destroy() {
		// unregister notifications
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		if (center != null) {
		    center.removeObserver(this);
		} 
	}
	
	/**
	 * loadAllIcons must run first because it replaces mGameIcons with fresh instances. The table
	 * object is kept and emptied rather than recreated, because the scroll view keeps holding it.
	 */
	private void setupScrollView() {
		// Get icons
		loadAllIcons();
		
		// Initialize table
		if (mIconTable != null) {
			mIconTable.removeAllViews();
		}
		else {
			mIconTable = new TableLayout(getContext());
		}
		
		// Initialize rows
			mIconRow = new TableRow(getContext());
			// New rows are created on every call. The old ones were detached by removeAllViews,
			// and their icons belong to the previous load.
			mLabelRow = new TableRow(getContext());
			
		// Add icons and labels to view
		{
			// Add all icons
			boolean firstIcon = true;
			for (int i = 0; i < mGameIcons.size(); i++) {
				bfgpromoDropShadowIcon gicon = mGameIcons.elementAt(i);
				TextView descriptionLabel = new TextView(getContext());
				
				// Setup button
				gicon.setOnClickListener(this);
				// A background resource of 0 removes the button's default background, so only the
				// icon image shows.
				gicon.setBackgroundResource(0);
	        	
				// Setup description label		
				descriptionLabel.setText(gicon.getTitle());
				
				descriptionLabel.setTypeface(Typeface.DEFAULT_BOLD);
				// Caption size is in raw pixels, taken from the table for the current resolution.
				descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, kCaptionTextSizes[mResType]);
				descriptionLabel.setTextColor(kTitleLabelTextColor);
				descriptionLabel.setShadowLayer(0.75f, 2.0f, 2.0f, 0x88000000);   // 0.75 blur, 2 X offset, 2 Y offset, black with alpha 88
	        	descriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL);
	        	descriptionLabel.setPadding(0, 0, 0, 10);
	        	descriptionLabel.setMaxLines(2);
	        	
	        	// Create red box, icon, and label
	        	RelativeLayout rel = new RelativeLayout(getContext());
	        	RelativeLayout rel2 = new RelativeLayout(getContext());
	        	rel2.setBackgroundColor(0xFFFF0000);
	        	int s = 25;
	        	rel.addView(rel2, new RelativeLayout.LayoutParams(s, s));
				mIconRow.addView(gicon);
				// Landscape padding is applied here whatever the orientation. onRearrangeViews
				// swaps in the portrait values when mLandscape is false. For mResType 0, icons
				// after the first get 6, 3, 6, 1.
				gicon.setPadding(firstIcon ? 0 : kIconPadding[mResType][0], kIconPadding[mResType][1], kIconPadding[mResType][2], kIconPadding[mResType][3]);        	
	        	firstIcon = false;
	        	
	        	// Create label, add to row in table
	        	descriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL);
	        	// A zero requested width means a long caption does not widen its column, so the
	        	// icon above sets the column width. With at most two lines, the caption wraps
	        	// instead.
	        	descriptionLabel.setWidth(0);
	        	mLabelRow.addView(descriptionLabel);
        	} // end for
		}
    	
		// Add rows to table
		mIconTable.addView(mIconRow);
		mIconTable.addView(mLabelRow);
		
		// Setup and initialize mScrollView
		{		 	
			// Only the first call creates the scroll view. Later calls reuse it, because it
			// already contains mIconTable.
			if (mScrollView == null) {
			
				// Setup position
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, kScrollViewMarginTop[mResType], 0, 0);
				
				// Setup and add mScrollView
				mScrollView = new HorizontalScrollView(getContext());
				lp.addRule(RelativeLayout.BELOW, TITLE_ID);
				mScrollView.setId(SCROLLVIEW_ID);
				// Left and right padding are set to zero, and the existing top and bottom padding
				// are kept.
				mScrollView.setPadding(0, mScrollView.getPaddingTop(), 0, mScrollView.getPaddingBottom());
				mScrollView.setLayoutParams(lp);
				mScrollView.addView(mIconTable);
				addView(mScrollView);
				
			}
		}
		
	}
	
	// Waits for the first layout before animating the icons
	private void animateScrollView() {		
        // The scroll position can only be set once layout has measured the icons, so the work
        // waits for a global layout callback. The isAlive check guards against adding to an
        // observer that is no longer valid.
        ViewTreeObserver watch = mScrollView.getViewTreeObserver();		
        if ( watch.isAlive() ) {
        	watch.addOnGlobalLayoutListener( this );
        }
	}
	
	// Scrolls the icons from the right end back to the start after a delay
	public void onGlobalLayout() {
        // The listener is removed first, so the animation runs once and not on every later layout
        // pass.
        ViewTreeObserver watch = mScrollView.getViewTreeObserver();
        watch.removeGlobalOnLayoutListener(this);			 
	
		// The view jumps to x = getRight(), and HorizontalScrollView clamps that value to the
		// scrollable range.
		mScrollView.scrollTo(mScrollView.getRight(), 0);
		
		// After a 1000 ms delay, the timer ticks every 20 ms and scrolls to right ×
		// remaining/duration. With right 800 and 250 ms left, the scroll goes to 200. onFinish
		// snaps to 0, because the last tick can stop short of zero.
		bfgManager.postDelayed(new Runnable() {
			public void run() {						
				new CountDownTimer(kIconsScrollDuration, 20) {
				    public void onTick(long millisUntilFinished) {
				    	float scrollPos = (float)millisUntilFinished/(float)kIconsScrollDuration;
				        int scrollto = (int)(mScrollView.getRight() * scrollPos);
				        mScrollView.scrollTo(scrollto, 0);
				    }
				    public void onFinish() {
				    	mScrollView.scrollTo(0, 0);
				    }
				}.start(); 
			}
		}, kIconsScrollDuration);
	}
	
	private void loadAllIcons() {			
		// Every value that is a Vector is treated as a list of icon dictionaries, and all other
		// values are skipped. When there are several keys, the icon order follows Hashtable
		// iteration.
		Hashtable<String, Object> iconsJson = bfgIconManager.sharedInstance().loadJSONUseDefaultIfKeyNonexistentOrEmpty("icons.json", "unnamed-array");	

		mGameIcons = new Vector<bfgpromoDropShadowIcon>();
		Set<String> setKeys = iconsJson.keySet();
		Iterator<String> iterator = setKeys.iterator();
		while (iterator.hasNext()) { 
		   String strKey = iterator.next();
		   Object objValue =  iconsJson.get(strKey);
		   
		   if (objValue instanceof Vector) {
			   Vector<Hashtable<String, Object>> array = (Vector<Hashtable<String, Object>>)objValue;					   

				for (int iconIdx = 0; iconIdx < array.size(); iconIdx++) {
					bfgpromoDropShadowIcon icon = new bfgpromoDropShadowIcon(getContext());
					// An icon is kept only when initializeWithData returns non-null. Entries that
					// fail are left out of the row.
					if (icon.initializeWithData(array.elementAt(iconIdx)) != null) {
						mGameIcons.add(icon);
					}
				}
		   }
		}
	}
	
	public void onClick(View v) {
		// Clicks from any other kind of view are ignored. The two reporting calls and the session
		// end event happen even when the icon has no URL.
		if (v instanceof bfgpromoDropShadowIcon) {
			bfgpromoDropShadowIcon gicon = (bfgpromoDropShadowIcon)v;
			
			// Log event to reporting manager
			bfgReporting.sharedInstance().logData(21, bfgManager.sharedInstance().currentUITypeAsString());
			bfgReporting.sharedInstance().logData(22, gicon.getIdentifier());
			bfgManager.sharedInstance().setSessionEndEvent("icon");
			
			// Open link
			if (gicon.getUrl() != null)
			{
				bfgManager.sharedInstance().navigateToURL(gicon.getUrl(), false);
			}					
		}			
	}
	
	public void onRearrangeViews() {
	    super.update();

        {
        	mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, kTitleTextSizes[mResType]);
        	
        	// This cast holds because setupScrollView adds only TextViews to mLabelRow.
        	for (int i=0; i < mLabelRow.getChildCount(); ++i) {
        		TextView labelText = (TextView)mLabelRow.getChildAt(i);
        		labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kCaptionTextSizes[mResType]);
        	}
        	
        	{
		   		// Update and layout subviews
		        boolean firstIcon = true;
		   		
		   		Iterator<bfgpromoDropShadowIcon> itr = mGameIcons.iterator();
		   		while(itr.hasNext()) {
		   			bfgpromoDropShadowIcon gicon = itr.next();
		   			if (!mLandscape) {
		   				// For mResType 0 in portrait, icons are 86×86, and every icon except the
		   				// first gets padding 8, 10, 9, 1.
		   				gicon.setDimensions(kIconSizesPortrait[mResType], kIconSizesPortrait[mResType]);
		   		        gicon.setPadding(firstIcon ? 0 : kIconPaddingPortrait[mResType][0], kIconPaddingPortrait[mResType][1], kIconPaddingPortrait[mResType][2], kIconPaddingPortrait[mResType][3]);
		   			}
		   			else {
	   					gicon.setDimensions(kIconSizes[mResType], kIconSizes[mResType]);
	   					gicon.setPadding(firstIcon ? 0 : kIconPadding[mResType][0], kIconPadding[mResType][1], kIconPadding[mResType][2], kIconPadding[mResType][3]);
		   			}		   			
		   			firstIcon = false;
		   		}
        	}
        }
        
        // Update mScrollView
        {
		 	// Fresh layout params replace the old ones, so the BELOW rule and the per-resolution
		 	// top margin are set again here. Without this, the rule would be lost.
		 	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, TITLE_ID);
			lp.setMargins(0, kScrollViewMarginTop[mResType], 0, 0);
			mScrollView.setLayoutParams(lp);
        }
	}
}
