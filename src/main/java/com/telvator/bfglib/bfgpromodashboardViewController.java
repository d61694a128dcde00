/*
 * Builds a promo dashboard screen in code and routes its clicks. onCreate caches windowed mode,
 * orientation, a resolution type and two zip resources from shared singletons, then builds the
 * view tree with createViews. Only when both zips loaded does it start the title, set up the
 * children, load the background and frame, and run rearrangeViews; otherwise it logs and sends a
 * continue message. rearrangeViews indexes per-resolution tables with mResType and uses getPadding
 * to centre a fixed content size on the screen, and onConfigurationChanged runs it again. Clicks
 * from the root, the close button and child views all arrive at onClick, which mostly finishes the
 * activity and notifies bfgManager.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class bfgpromodashboardViewController extends Activity implements OnClickListener{

	private static final String TAG="bfgpromodashboardViewController";
	
	/* heights used to help position tiled sections (like mainTitle, weeklyView, iconView) correctly */
	protected static final int[] kTitleWidths = { 232, 257, 284, 284 },
								   kTitleHeights = { 167, 296, 320, 320 };
	/* margins for each resolution */
	protected static final int[][] kWeeklyViewMargins = { { 3, 25, 0, 0 },
														  { 27, 37, 0, 0 },
														  { 32, 41, 0, 0 },
														  { 32, 41, 0, 0 } };
	/**
	 * Top margin of the weekly view in portrait, one entry per resolution type; every table here
	 * is indexed by mResType, so that value must be 0 to 3.
	 */
	protected static final int[] kWeeklyViewMarginTopPortrait = { 30, 25, 35, 35 };
	
	/**
	 * Rows are per resolution type; only the first two values of each row, used as left and top
	 * margins, are read.
	 */
	private static final int[][] kGameIconViewMarginsLandscape = { { 9, 0, 0, 0 },
																  { 32, 9, 0, 0 },
																  { 37, 13, 0, 0 },
																  { 37, 13, 0, 0 } };
	
	protected static final int[][] kGameIconViewMarginsPortrait = { { 4, 26, 0, 0 },
																  { 4, 11, 0, 0 },
																  { 4, 13, 0, 0 },
																  { 4, 13, 0, 0 } };
	/**
	 * Id of the padded view that holds mContentWrapper inside the frame.
	 */
	protected static final int CENTER_CONTENT_ID = 36896;
	/**
	 * Taken off the bottom padding of the title wrapper in landscape.
	 */
	private static final int kBottomDropShadowHeight = 14;
	
	/**
	 * Content size, as {width, height} per resolution type, that getPadding centres on the screen.
	 */
	private static final int[][] kDesiredDimensionsLandscape = { {642, 360 }, {747, 421}, {829, 467}, {829, 467} },
					       	     kDesiredDimensionsPortrait = { { 406, 662 }, {463, 845}, {514, 863}, {514, 863} };
	
	/* view IDs */
	protected static final int WEEKLYVIEW_ID = 36865,
	                           MAINTITLEVIEW_ID = 36866,
							   GAMEICONSVIEW_ID = 36867,
							   WINDOWFRAME_ID = 36868,
							   PROMOFRAME_ID = 36869,
							   GRADIENTVIEW_ID = 36872,
							   PROMOINTERIORCENTER_ID = 36884,
							   PROMOINTERIORICONSTOP_ID = 36885,
							   PROMOINTERIORLEFT_ID = 36882,
							   PROMOINTERIORRIGHT_ID = 36883,
							   CLOSEBUTTON_ID = 36886,
							   CLICKCATCHERVIEW_ID = 36887,
							   ROOTLAYOUT_ID = 36888,
							   MAINTITLEWRAPPER_ID = 36889;

	
	/**
	 * Padding on each side of the frame; getPadding counts it twice on each axis.
	 */
	static final int kBorderWidth = 10;
	
	/* when set, going back only dismisses the dashboard instead of closing all activities */
	protected boolean onlyDismissDashboard;
	
	/* these fields are all required to create/hold the content views for this class */
	protected bfgpromodashboardBaseView mMainTitle;
	private bfgpromodashboardWeeklyView mWeeklyView ;
	private bfgpromodashboardGameIconsView mGameIconsView;
	private ImageView mBackgroundImageView;
	private GradientRelativeLayout mBackgroundGradient;
	private RelativeLayout mFrameImageView, mRootLayout, mRootLayoutContainer, mCenterContent, mContentWrapper, mMainTitleWrapper;
	private bfgpromodashboardCloseButton mCloseButton ;
	/**
	 * Set in onCreate; onCreate starts the content only when both are non-null.
	 */
	private ZipLoaderVM mResourcesZipFile, mGameSpecificZipFile;
	private int mResType;
	/**
	 * Rewritten by onConfigurationChanged and read by the pre-draw listener.
	 */
	private boolean mLandscape;
	private boolean mIsWindowed;
	protected boolean mOnlyDismissDashboard;
	

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy.
        ViewServer.get(this).addWindow(this);
		
		bfgUtils.initialize();
		
		
		// Must run before the windowed flag is read on the next line, since it sets that flag.
		onInitDashboard();
		
		// store some data so we don't have to keep asking the same questions
		mIsWindowed = bfgManager.sharedInstance().isWindowed();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();
		mLandscape = bfgUtils.sharedInstance().isLandscape();
		mResourcesZipFile = bfgManager.sharedInstance().promodashboardZipFile();
		mGameSpecificZipFile = bfgManager.sharedInstance().gameZipFile();
		// create the views
		createViews();
		// check the resources to see if we were successfully able to load
		if (mResourcesZipFile != null && mGameSpecificZipFile != null){
			if (mMainTitle != null){
				mMainTitle.start(mResourcesZipFile, mGameSpecificZipFile, this);
			}
			updateViews();
			layoutViews();
			rearrangeViews();
			
			bfgManager.activityCreated(this);
			// Needs mRootLayout, so it comes after createViews.
			preventSpuriousDraws();
		}
		else{
			android.util.Log.d("bfgpromodashboardViewController", "onStart: failed to load 'bfgdashboard_resources.zip' or 'bfgdashboard_gamespecific.zip'");
			// On this path the title is not started and updateViews, layoutViews and
			// rearrangeViews are not run.
			bfgManager.sharedInstance().sendContinueMessage();
		}
	}
	
	/**
	 * skips drawing while the display orientation doesn't match the expected one
	 */
	private void preventSpuriousDraws(){
		final bfgpromodashboardViewController controller = this;
		ViewTreeObserver rootObserver = mRootLayout.getViewTreeObserver();
		// Returning false from onPreDraw cancels the current frame's draw.
		rootObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				Display display = controller.getWindowManager().getDefaultDisplay();
				int w = display.getWidth();
				int h = display.getHeight();
				
				// Draws only when the display's shape matches mLandscape: 800x480 in landscape
				// draws, 480x800 in landscape is skipped; a square display is never drawn because
				// neither comparison holds.
				return ((mLandscape && w > h) || (!mLandscape && h > w));
			}
		});
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Each start resets the flag, so back closes all activities unless something sets it after
		// onStart.
		onlyDismissDashboard = false;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        ViewServer.get(this).setFocusedWindow(this);
        
        bfgManager.resume(this.getClass());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // Null-checked because defaultCenter may return null.
        if (nc != null) nc.removeObserver(this);
        bfgManager.pause(this.getClass());
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	ViewServer.get(this).removeWindow(this);
    	if (mWeeklyView != null)
    		mWeeklyView.destroy();
    	if (mGameIconsView != null)
    		mGameIconsView.destroy();
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		
		Log.i("Orientation", "onConfigurationChanged!");
		super.onConfigurationChanged(newConfig);
		// Only orientation is refreshed; mResType and mIsWindowed keep their onCreate values.
		mLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		rearrangeViews();
		mRootLayout.invalidate();
	}
	
	/**
	 * sets windowed or fullscreen mode and reports which one is used;
	 * subclasses may override this
	 */
	protected void onInitDashboard(){
		// Windowed is the inverse of isFirstTime, and the chosen mode is logged under code 17 as
		// "pm" or "fs".
		bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isFirstTime());
		if (bfgManager.sharedInstance().isWindowed()) bfgReporting.sharedInstance().logData(17, "pm");
		else bfgReporting.sharedInstance().logData(17, "fs");
	}
	
	/**
	 * builds out the view hierarchy and sets this controller's content view to
	 * be the root-level ViewGroup
	 */
	protected void createViews(){
		// Reads again the values onCreate caches, so createViews does not rely on those fields
		// being set.
		mIsWindowed = bfgManager.sharedInstance().isWindowed();
		mLandscape = bfgUtils.sharedInstance().isLandscape();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();
		mRootLayoutContainer = new RelativeLayout(this);
		mMainTitleWrapper = new RelativeLayout(this);
		mMainTitleWrapper.setId(MAINTITLEWRAPPER_ID);
		mMainTitleWrapper.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mRootLayout = new RelativeLayout(this);
		// ARGB: half-transparent black behind a windowed dashboard, opaque black for full screen.
		mRootLayout.setBackgroundColor(mIsWindowed ? 0x80000000 : 0xFF000000);
		mRootLayout.setId(ROOTLAYOUT_ID);
		// A tap on the root outside the frame reaches onClick as ROOTLAYOUT_ID and closes the
		// dashboard.
		mRootLayout.setOnClickListener(this);
		mBackgroundImageView = new ImageView(this);
		mBackgroundImageView.setScaleType(ScaleType.FIT_XY);
		// Stays hidden until a background image is found.
		mBackgroundImageView.setVisibility(View.INVISIBLE);
		mRootLayout.addView(mBackgroundImageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBackgroundGradient = new GradientRelativeLayout(this);
		mBackgroundGradient.setId(GRADIENTVIEW_ID);
		mFrameImageView = new RelativeLayout(this);
		mFrameImageView.setId(WINDOWFRAME_ID);
		mFrameImageView.setPadding(kBorderWidth, kBorderWidth, kBorderWidth, kBorderWidth);
		
		mCenterContent = new RelativeLayout(this);
		mCenterContent.setId(CENTER_CONTENT_ID);
		
		mContentWrapper = new RelativeLayout(this);
		
		// An existing view is kept; mMainTitle is protected, so it can be set before this runs.
		if (mMainTitle == null){
			mMainTitle = new bfgpromodashboardMainTitleView(this);
		}
		// The title is not added here; rearrangeViews places it by orientation.
		mMainTitle.setId(MAINTITLEVIEW_ID);
		
		if (mWeeklyView == null){
			mWeeklyView = new bfgpromodashboardWeeklyView(this);
		}
		mWeeklyView.setId(WEEKLYVIEW_ID);
		// Resulting tree: container > root > frame > (gradient, centre content > content wrapper >
		// weekly view, icons view), with the close button beside the root.
		mContentWrapper.addView(mWeeklyView);
		
		if (mGameIconsView == null){
			mGameIconsView = new bfgpromodashboardGameIconsView(this);
		}
		mGameIconsView.setId(GAMEICONSVIEW_ID);
		mContentWrapper.addView(mGameIconsView);
		mRootLayoutContainer.addView(mRootLayout);
		mRootLayout.addView(mFrameImageView);
		// The frame has its own listener, and WINDOWFRAME_ID falls to onClick's default, so taps
		// inside the frame do not close the dashboard.
		mFrameImageView.setOnClickListener(this);
		mFrameImageView.addView(mBackgroundGradient, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mCenterContent.addView(mContentWrapper, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mFrameImageView.addView(mCenterContent, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContentView(mRootLayoutContainer);
		mCloseButton = new bfgpromodashboardCloseButton(this, mResourcesZipFile);
		mCloseButton.setId(CLOSEBUTTON_ID);
		mCloseButton.setOnClickListener(this);
		LayoutParams closeButtonParams = (LayoutParams) mCloseButton.getLayoutParams();
		// Ties the button to the top right of mRootLayout, its sibling in the container.
		closeButtonParams.addRule(RelativeLayout.ALIGN_TOP, ROOTLAYOUT_ID);
		closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, ROOTLAYOUT_ID);
		mCloseButton.setLayoutParams(closeButtonParams);
		mRootLayoutContainer.addView(mCloseButton, closeButtonParams);
		setContentView(mRootLayoutContainer);
	}
	
	/**
	 * rearranges views within each of the individual areas based on current
	 * layout constraints
	 */
	private void rearrangeViews(){
		
		Bitmap img = null;
		// Windowed mode loads background-win.png, from the game zip when skinned; full screen
		// loads background.png, from the game zip when hasMinimumResolution(1).
		if (bfgManager.sharedInstance().isWindowed())
			img = bfgUtils.loadImageFromZipFile(bfgManager.sharedInstance().isSkinned() ? mGameSpecificZipFile : mResourcesZipFile, "background-win.png");
		else{
			img = bfgUtils.loadImageFromZipFile(bfgUtils.hasMinimumResolution(1) ? mGameSpecificZipFile : mResourcesZipFile, "background.png");
		}
		// With no image the gradient is shown in its place.
		if (img != null){
			mBackgroundImageView.setImageBitmap(img);
			mBackgroundImageView.setVisibility(View.VISIBLE);
			if (mBackgroundGradient != null) mBackgroundGradient.setVisibility(View.INVISIBLE);
		}
		else{
			mBackgroundImageView.setVisibility(View.INVISIBLE);
			if (mBackgroundGradient != null) mBackgroundGradient.setVisibility(View.VISIBLE);
		}
		
		int[] padding;
		
		if (mLandscape) {
			// Example: resolution type 0, 800x480 display: getPadding gives (800-662)/2 = 69
			// sideways and (480-380)/2 = 50 vertically, so full screen pads the title wrapper 50
			// on top and 36 below, and windowed pads it 25 and 11. In portrait the title wrapper
			// padding is not changed.
			padding = this.getPadding(kDesiredDimensionsLandscape[mResType][0], kDesiredDimensionsLandscape[mResType][1]);
			if (mIsWindowed)
				mMainTitleWrapper.setPadding(0, padding[1] / 2, 0, (padding[1] / 2) - kBottomDropShadowHeight);
			else
				mMainTitleWrapper.setPadding(0, padding[1], 0, padding[1] - kBottomDropShadowHeight);
		} else {
			padding = this.getPadding(kDesiredDimensionsPortrait[mResType][0], kDesiredDimensionsPortrait[mResType][1]);
		}
		// Windowed splits the padding: half insets the root, so the translucent background shows
		// around the frame, and half pads the centre content sideways; with the example above that
		// is 34 on each. Full screen puts the whole 69 inside the centre content. A screen smaller
		// than the desired size gives negative values.
		if (mIsWindowed) {
			mRootLayout.setPadding(padding[0] / 2, padding[1] / 2, padding[2] / 2,
					padding[3] / 2);
			mCenterContent.setPadding(padding[0] / 2, 0, padding[2] / 2, 0);
			mCloseButton.setVisibility(View.VISIBLE);
			LayoutParams closeBtnParams = (LayoutParams)mCloseButton.getLayoutParams();
			int[] closeButtonDims = new int[2];
			mCloseButton.getDimensions(closeButtonDims);
			// Placed by the top and right halves of the padding, matching the root's inset.
			mCloseButton.positionButton(padding[1] / 2, padding[2] / 2);
			mCloseButton.setLayoutParams(closeBtnParams);
		} else {
			mRootLayout.setPadding(0, 0, 0, 0);
			mCenterContent.setPadding(padding[0], 0, padding[2], 0);
			mCloseButton.setVisibility(View.INVISIBLE);
		}
		
		if (mLandscape){
			// Landscape: the title sits in a fixed-width wrapper on the left, the weekly view to
			// its right, and the icons to its right and below the weekly view.
			LayoutParams weeklyViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			weeklyViewParams.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
			mWeeklyView.setLayoutParams(weeklyViewParams);
			if (mIsWindowed)
				mWeeklyView.setMargins(kWeeklyViewMargins[mResType][0], padding[1] / 2);
			else mWeeklyView.setMargins(kWeeklyViewMargins[mResType][0], padding[1]);
			LayoutParams gameIconParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			gameIconParams.setMargins(kGameIconViewMarginsLandscape[mResType][0], kGameIconViewMarginsLandscape[mResType][1], 0, 0);
			gameIconParams.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
			gameIconParams.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
			mGameIconsView.setLayoutParams(gameIconParams);
			LayoutParams mainTitleParams = new LayoutParams(kTitleWidths[mResType], LayoutParams.MATCH_PARENT);
			
			mMainTitle.setLayoutParams(mainTitleParams);
			// The title is taken off its portrait parent before being added to the wrapper, and is
			// not added again when it is there already. Adding a view that already has a parent
			// throws.
			if (mContentWrapper.findViewById(MAINTITLEVIEW_ID) != null) mContentWrapper.removeView(mMainTitle);
			if (mMainTitleWrapper.findViewById(MAINTITLEVIEW_ID) == null) mMainTitleWrapper.addView(mMainTitle);
			
			// The wrapper is added once and then kept across later landscape passes.
			if (mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) == null) mContentWrapper.addView(mMainTitleWrapper);
		}
		else{
			// Portrait: a full-width title of fixed height on top, the weekly view below it, the
			// icons below that; the side wrapper is taken out and the content is centred
			// vertically.
			LayoutParams weeklyViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			weeklyViewParams.addRule(RelativeLayout.BELOW, MAINTITLEVIEW_ID);
			mWeeklyView.setLayoutParams(weeklyViewParams);
			mWeeklyView.setMargins(0, kWeeklyViewMarginTopPortrait[mResType]);
			LayoutParams gameIconParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			gameIconParams.setMargins(kGameIconViewMarginsPortrait[mResType][0], kGameIconViewMarginsPortrait[mResType][1], 0, 0);
			gameIconParams.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
			mGameIconsView.setLayoutParams(gameIconParams);
			LayoutParams mainTitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, kTitleHeights[mResType]);
			mMainTitle.setLayoutParams(mainTitleParams);
			if (mMainTitleWrapper.findViewById(MAINTITLEVIEW_ID) != null) mMainTitleWrapper.removeView(mMainTitle);
			if (mContentWrapper.findViewById(MAINTITLEVIEW_ID) == null) mContentWrapper.addView(mMainTitle);
			if (mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) != null) mContentWrapper.removeView(mMainTitleWrapper);
			LayoutParams contentWrapperParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			contentWrapperParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			mContentWrapper.setLayoutParams(contentWrapperParams);
		}
		// Children rearrange only after their new layout params are set above.
		mGameIconsView.onRearrangeViews();
		mMainTitle.onRearrangeViews();
		mWeeklyView.onRearrangeViews();
		
		mRootLayout.requestLayout();

	}
	
	/**
	 * updates each view that needs to be updated
	 */
	private void updateViews(){
		
		// Called from onCreate only when both zips are non-null.
		if (mWeeklyView != null) mWeeklyView.setup(mResourcesZipFile, mGameSpecificZipFile, this);
		if (mGameIconsView != null) mGameIconsView.start();
		
	}
	
	/**
	 * Loads the background as rearrangeViews does and adds the nine-patch frame; without the
	 * nine-patch the frame is hidden, along with everything inside it.
	 */
	private void loadBackground(){
		Bitmap img;
		int frameVisibility = View.INVISIBLE;
		if (bfgManager.sharedInstance().isWindowed()) img = bfgUtils.loadImageFromZipFile(bfgManager.sharedInstance().isSkinned() ? mGameSpecificZipFile : mResourcesZipFile, "background-win.png");
		else img = bfgUtils.loadImageFromZipFile(bfgUtils.hasMinimumResolution(1) ? mGameSpecificZipFile : mResourcesZipFile, "background.png");
		if (mBackgroundImageView != null){
			if (img != null){
				mBackgroundImageView.setImageBitmap(img);
				mBackgroundImageView.setVisibility(View.VISIBLE);
				if (mBackgroundGradient != null) mBackgroundGradient.setVisibility(View.INVISIBLE);
			}
			else{
				mBackgroundImageView.setVisibility(View.INVISIBLE);
				if (mBackgroundGradient != null) mBackgroundGradient.setVisibility(View.VISIBLE);
			}
		}
		if (mFrameImageView != null){
			Drawable drawable = bfgUtils.loadNinePatchFromZip(mResourcesZipFile, "promodashboard_frame.9.png");
			if (drawable != null){
				mFrameImageView.setBackgroundDrawable(drawable);
				// A nine-patch background can replace the view's padding with its own, so the
				// border padding is set again after it.
				mFrameImageView.setPadding(kBorderWidth, kBorderWidth, kBorderWidth, kBorderWidth);
				frameVisibility = View.VISIBLE;
			}
			mFrameImageView.setVisibility(frameVisibility);
		}

	}
	
	private void layoutViews(){
		loadBackground();
	}
	
	@Override
	public void onBackPressed(){
		// super finishes the activity before the manager and weekly view are told.
		super.onBackPressed();
		bfgManager.activityFinished(this.getClass());
		if (mWeeklyView != null) mWeeklyView.preDestroy();
		// In this class the flag is only ever set to false, in onStart.
		if (!onlyDismissDashboard){
			bfgManager.closeAllActivities();
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		android.util.Log.d(TAG, String.format("Clicked: %d", v.getId()));
		switch (v.getId()){
		// Views inside the children route their clicks here.
		case bfgpromodashboardWeeklyView.ICON_ID:
		case bfgpromodashboardWeeklyView.BACKGROUND_ID:
			// A deal click leaves the dashboard open.
			this.mWeeklyView.dealClicked();
			break;
		case ROOTLAYOUT_ID:
		// Tap outside the frame or close button: finish and remove the more-games view.
		case CLOSEBUTTON_ID:
			finish();
			bfgManager.activityFinished(this.getClass());
			bfgManager.sharedInstance().removeMoreGames();
			break;
		case bfgpromodashboardMainTitleView.ICON_ID:
		// Title icon or play: finish, then start branding when usingBFGBranding is true.
		case bfgpromodashboardMainTitleView.PLAY_BTN_ID:
			finish();
			bfgManager.activityFinished(this.getClass());
			if (bfgManager.usingBFGBranding()) bfgManager.sharedInstance().startBranding();
			break;
		case bfgpromodashboardMainTitleView.MENU_BTN_ID:
			// Menu: finish, count event 23, and send the main menu message.
			finish();
			bfgManager.activityFinished(this.getClass());
			bfgReporting.sharedInstance().logDataIncrement(23);
			bfgManager.sharedInstance().sendMainMenuMessage();
			break;
		// Other ids, such as the frame's, are ignored.
		default:
			break;
		}
	}

	
	/**
	 * Returns an int array describing the padding required to appropriately hold the provided dimensions.
	 * @param desiredWidth
	 * @param desiredHeight
	 * @return int[] in the format { left, top, right, bottom }
	 */
	public int[] getPadding(int desiredWidth, int desiredHeight){
		
		int screenPixelHeight = 0;
		int screenPixelWidth = 0;
		int paddingInnerWidth, paddingInnerHeight;

		// Measures the display of bfgManager's parent activity, not this one; when it is null both
		// sizes stay 0 and every value is negative, for example (0-662)/2 = -331 for a width of
		// 642.
		Activity activity = bfgManager.getParentViewController();
		if(activity != null){
			WindowManager wm = activity.getWindowManager();
			Display display = wm.getDefaultDisplay();
			int orientation = activity.getResources().getConfiguration().orientation;
			// Takes the long side as width in landscape and as height otherwise, so a 480x800
			// report in landscape is read as 800x480.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				screenPixelWidth = Math.max(display.getHeight(), display.getWidth());
				screenPixelHeight = Math.min(display.getHeight(), display.getWidth());
			}else{
				screenPixelWidth = Math.min(display.getHeight(), display.getWidth());
				screenPixelHeight = Math.max(display.getHeight(), display.getWidth());
			}
			
		}

		// Subtracts the content and both borders; integer halving drops an odd pixel, so 139 spare
		// gives 69 on each side, and left always equals right, top equals bottom.
		paddingInnerWidth = screenPixelWidth - (desiredWidth + 2 * kBorderWidth);
		paddingInnerHeight = screenPixelHeight - (desiredHeight + 2 * kBorderWidth);

		return new int[]{paddingInnerWidth / 2, paddingInnerHeight / 2,
				paddingInnerWidth / 2, paddingInnerHeight / 2};

	}

}
