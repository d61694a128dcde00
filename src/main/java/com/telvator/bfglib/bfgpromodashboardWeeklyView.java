/*
 * Builds and drives a promo dashboard card for the active weekly deal, showing a title, a game
 * icon, a description, an optional percent-off tag and a live countdown to the deal's end. The
 * constructor registers for notifications and prepares the hide, reveal and label-shimmer
 * runnables. setup() must be called next: it creates the child views, sizes them with
 * styleViews(), nests them with parentViews() and loads the first deal with
 * updateDealManager(null). After that, one Handler drives two repeating loops: the countdown (this
 * class as the Runnable, every second) and the title gradient shimmer (every 50 ms). When the
 * active deal changes, a scale-out, swap and scale-in sequence runs through the animation
 * listener. preDestroy() or destroy() cancels the posted work.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.GregorianCalendar;

@SuppressLint("ViewConstructor")
public class bfgpromodashboardWeeklyView extends bfgpromodashboardBaseView implements
		Animation.AnimationListener, Runnable {

	private static final String TAG = "bfgpromodashboardWeeklyDealView";

	/**
	 * Public IDs that RelativeLayout rules refer to. A rule such as BELOW only resolves against a
	 * sibling in the same RelativeLayout that carries that ID, so these values must stay distinct
	 * and be set before layout.
	 */
	public static final int BACKGROUND_ID = 4101;
	private static final int GAMEDESCRIPTION_ID = 4098;
	private static final int BOTTOM_ROW_ID = 4099;
	public static final int ICON_ID = 4100;
	private static final int TITLE_ID = 4097;
	private static final int GAMETITLE_ID = 4102;
	private static final int SPECIALTITLE_ID = 4103;

	private String mDayString;
	private String mDaysString;
	private bfgpromodashboardWeeklyDeal mDeal;
	private bfgpromodashboardWeeklyDealManager mDealManager;

	private static final int kBackgroundUpColor = 0xFFFFF0CC;
	private static final int kBackgroundDownColor = 0xFFF4E1B3;

	/**
	 * Each array table below holds four entries and is indexed by mResType, so mResType must stay
	 * within 0 to 3. Landscape and Portrait pairs are chosen by mLandscape in styleViews().
	 */
	private static final int[] kLeftWidthLandscape = { 96, 122, 136, 136 };
	private static final int[] kLeftWidthPortrait = { 96, 126, 136, 136 };

	private static final int kDividerHeight = 4;

	private static final int kTagWidth = 322;
	private static final int kTitleTextColor = 0xFF003399;
	/**
	 * Applied in pixel units (COMPLEX_UNIT_PX) to the game title in setup().
	 */
	private static final int[] kTitleTextSize = { 16, 16, 20, 18 };

	private static final int[] kIconSizesLandscape = { 85, 97, 105, 105 };
	private static final int[] kIconSizesPortrait = { 85, 97, 105, 105 };
	private static final int[] kTitlePaddingLandscape = { 71, 125, 138, 138 };
	private static final int[] kTitlePaddingPortrait = { 71, 123, 134, 134 };

	private static final int[] kBottomRowTopMarginsLandscape = { 0, 31, 34, 34 };
	private static final int[] kBottomRowTopMarginsPortrait = { 0, 26, 32,
			32 };

	/**
	 * Used as both the minimum and the maximum height of the description, which fixes its height
	 * for each size and orientation.
	 */
	private static final int[] kDescriptionMinimumHeightLandscape = { 68, 91,
			101, 65 };
	private static final int[] kDescriptionMinimumHeightPortrait = { 68, 91,
			103, 67 };
	private static final int[] kDescriptionMinimumTextSize = { 16, 14, 18, 14 };
	private static final int[] kDescriptionTextSize = { 16, 14, 20, 14 };

	private static final int[] kTitleAndDescriptionLeftPaddingLandscape = { 0,
			5, 5, 5 };
	private static final int[] kTitleAndDescriptionLeftPaddingPortrait = { 0, 0,
			5, 5 };
	private static final int[] kTitleAndDescriptionRightPadding = { 0, 0, 15,
			15 };

	private static final float[] kDescriptionLineSpacingMult = { 1.0f, 1.0f,
			1.2f, 1.2f };
	private static final int[] kDescriptionTopMargin = { 0, 4, 5, 5 };

	private static final int[] kSpecialTitleTextSizesLandscape = { 22, 22, 26,
			26 };
	private static final int[] kSpecialTitleTextSizesPortrait = { 22, 26, 26,
			26 };
	private static final int[] kSpecialTitleMinTextSize = { 12, 10, 12, 12 };

	private static final int[] kCountdownTextSize = { 18, 16, 16, 16 };

	private static final int[] kDividerMarginTop = { 60, 60, 67, 67 };

	private static final int kBackgroundPaddingLeft = 15;
	private static final int[] kBackgroundPaddingRight = { 15, 15, 15, 15 };
	private static final int kBackgroundPaddingTop = 6;
	private static final int kBackgroundPaddingBottom = 14;

	private static final int[] kTagTextSizes = { 21, 24, 28, 28 };
	private static final int[] kTagHeights = { 32, 38, 42,
			42 };
	private static final int[] kPlayBtnLeftPadding = {10, 10, 10, 10};
	private static final int[] kPlayBtnSizes = {21, 23, 26, 26};

	private static int[] kFelixHeight = { 100, 110, 130, 130 };
	private static int[] kFelixWidth = { 81, 90, 106, 106 };
	/**
	 * Indexed as [mResType][column]. setMargins() reads only column 1 as the overlay's top offset;
	 * for example, mResType 2 gives -36, which lifts the overlay above the card's top edge.
	 */
	protected static final int[][] kFelixOverlayMarginTop = {
			{ 5, -19, 0, 0 }, { -3, -27, 0, 0 }, { -3, -36, 0, 0 }, { -3, -36, 0, 0 } };

	private static final int[] kDescriptionPadding = { 5, 0, 0, 0 };
	private static final int[] kCountdownTopMargin = { -4, -4, -3, -3 };
	
	/* animation stuff */
	private static final int kWeeklyLabelAnimMax = 240;
	/**
	 * Length of the title gradient. With MIRROR tiling, one full period is twice this width (240),
	 * which matches kWeeklyLabelAnimMax, so wrapping the offset back to 0 causes no visible jump.
	 */
	private static final float kWeeklyLabelAnimWidth = 120.f;

	/* views */
	private bfgpromoRoundedRectLayout mBackground;
	private TextView mCountdown;
	private TextView mCountdownLabel;
	private LinearLayout mCountdownContainer;
	private bfgpromoDropShadowIcon mGameIcon;
	private TextView mGameTitle;
	private AutoResizingTextView mGameDescription;
	private RelativeLayout mDivider;
	private ImageView mFelixOverlay;
	private RelativeLayout mVertical;
	private AutoResizingTextView mSpecialTitle;
	private RelativeLayout mSpecialTitleLayout;
	private LinearLayout mBottomRow;
	private RelativeLayout mIconContainer;
	private RelativeLayout mGameDescriptionAndSalesTagContainer;
	private RelativeLayout mTitleAndDescription;
	private bfgpromoLearnMore mLearnMore;
	
	private LinearLayout mTagTextContainer;
	private RelativeLayout mWeeklyTagContainer;
	private TextView mSalesTagText;
	private ImageView mSalesTagPlayButton;
	private RelativeLayout mPlayButtonContainer;
	
	/* images */
	private Drawable mWeeklyTagBitmap;
	private Drawable mWeeklyTagBitmapDown;
	private Drawable mWeeklyTagBackground;
	
	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that built
	 * this view. Every repeating loop and deal-swap step runs through it.
	 */
	private Handler mHandler;
	/**
	 * Both animations are created together, only once, by mDealHideRunner. They are reused for
	 * every later swap; after each run, the reveal step and onAnimationEnd reset them.
	 */
	private ScaleAnimation scaleOutAnim;
	private ScaleAnimation scaleInAnim;
	private Runnable mDealHideRunner;
	private Runnable mDealRevealRunner;
	private Runnable mWeeklyLabelAnimator;

	/**
	 * Current horizontal translation of the title gradient, in the range 0 to kWeeklyLabelAnimMax
	 * - 6.
	 */
	private int mGradientOffset;

	@SuppressWarnings("deprecation")
	public bfgpromodashboardWeeklyView(Context context) {
		super(context);

		mDayString = bfgStrings
				.stringFromKey("bfgpromodashboard/day");
		mDaysString = bfgStrings
				.stringFromKey("bfgpromodashboard/days");

		// The second argument names a method of this class as a string, so renaming
		// resignNotification, activatedNotification, updateDealManager or updateIcon would break
		// its registration.
		NSNotificationCenter.defaultCenter().addObserver(this,
				"resignNotification", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
				"activatedNotification", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
				"updateDealManager",
				"BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "updateIcon",
				"BFG_NOTIFICATION_ICONS_UPDATED", null);

		// First step of a deal swap. It scales the card horizontally from full width to zero about
		// its centre, keeping vertical scale at 1. The pivot is taken from the size on the first
		// run only, because the animations are not rebuilt afterwards.
		mDealHideRunner = new Runnable() {
			public void run() {
				if (scaleOutAnim == null && scaleInAnim == null) {
					float fromScaleY = 1.0f;
					float toScaleY = 1.0f;
					
					int centerX = (getWidth() / 2);
					int centerY = (getHeight() / 2);
					scaleOutAnim = new ScaleAnimation(1.0f, 0.0f, fromScaleY,
							toScaleY, (float)centerX, (float)centerY);
					scaleOutAnim.setDuration(750);
					scaleOutAnim.setAnimationListener(bfgpromodashboardWeeklyView.this);
					scaleOutAnim.setRepeatCount(0);
					scaleInAnim = new ScaleAnimation(0.0f, 1.0f, fromScaleY,
							toScaleY, (float)centerX, (float)centerY);
					scaleInAnim.setDuration(750);
					scaleInAnim.setAnimationListener(bfgpromodashboardWeeklyView.this);
					scaleInAnim.setRepeatCount(0);
				}
				startAnimation(scaleOutAnim);
			}
		};

		// Runs after the scale-out ends (see onAnimationEnd). It fills the views with the new
		// deal, makes the card visible and scales it back in. scaleInAnim is already built at this
		// point, because the hide step always runs first.
		mDealRevealRunner = new Runnable() {
			public void run() {
				setupDealViews();

				setVisibility(View.VISIBLE);
				startAnimation(scaleInAnim);
				scaleOutAnim.reset();
				scaleOutAnim.setStartTime(0);
			}
		};

		mWeeklyLabelAnimator = new Runnable() {
			public void run() {
				updateWeeklyDealLabel();
			}
		};
		
		mHandler = new Handler();
	}

	/**
	 * Creates every child view, then applies sizes, builds the hierarchy and loads the first deal.
	 * That order matters: styleViews() and parentViews() touch all the fields created here, and
	 * updateDealManager() writes text into the views.
	 */
	public void setup(ZipLoaderVM zfile, ZipLoaderVM gamespecific_zfile,
			View.OnClickListener clickListener) {
		super.start(zfile, gamespecific_zfile, clickListener);

		Context context = this.getContext();
		
		mFelixOverlay = new ImageView(context);
		mFelixOverlay.setBackgroundDrawable(
				new BitmapDrawable(getResources(), bfgUtils.loadImageFromZipFile(mResourcesZipFile, "felix.png")));
		mFelixOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);

		mBackground = new bfgpromoRoundedRectLayout(context, kBackgroundUpColor,
				kBackgroundDownColor, true, 15);
		mBackground.setId(BACKGROUND_ID);
		mBackground.setOnClickListener(clickListener);
		
		mGameTitle = new TextView(context);
		mGameTitle.setTextSize(
				android.util.TypedValue.COMPLEX_UNIT_PX, kTitleTextSize[mResType]);
		mGameTitle.setTextColor(kTitleTextColor);
		mGameTitle.setId(GAMETITLE_ID);
		mGameTitle.setTypeface(Typeface.DEFAULT_BOLD);
		
		mGameDescription = new AutoResizingTextView(context);
		mGameDescription.setTextColor(Color.BLACK);
		mGameDescription.setId(GAMEDESCRIPTION_ID);
		mGameDescription.setLineSpacing(0, 1.0f);
												
		mDivider = new RelativeLayout(context);
		mDivider.setBackgroundColor(0xFF196EC4);

		mVertical = new RelativeLayout(context);
		mVertical.setDuplicateParentStateEnabled(true);

		mSpecialTitleLayout = new RelativeLayout(context);
		mSpecialTitleLayout.setId(TITLE_ID);
		
		// A horizontal gradient, mostly dark blue with a light-blue band at one end.
		// updateWeeklyDealLabel() later slides it by changing the shader's local matrix rather
		// than replacing the shader.
		Shader textShader = new LinearGradient(0,
				0,
				kWeeklyLabelAnimWidth,
				0,
				new int[] { 
					0xFF003399, 0xFF003399, 0xFF003399, 0xFF79B2FF, },
				null, Shader.TileMode.MIRROR);
		mGradientOffset = 0;

		mSpecialTitle = new AutoResizingTextView(context);
		mSpecialTitle.setMinimumHeight(23);
		mSpecialTitle.setMaxHeight(23);
		mSpecialTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		mSpecialTitle.setMaxLines(1);
		mSpecialTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mSpecialTitle.getPaint().setShader(textShader);
						
		mCountdownContainer = new LinearLayout(context);
		mCountdownContainer.setOrientation(LinearLayout.HORIZONTAL);
		
		mCountdown = new TextView(context);
		mCountdown.setTypeface(Typeface.DEFAULT_BOLD);
		mCountdown.setTextColor(0xFFED2138);
		// A single space, not an empty string, gives these labels one line of height before the
		// first deal text arrives.
		mCountdown.setText(" ");
		mCountdown.setMaxLines(1);
		mCountdown.setEllipsize(TextUtils.TruncateAt.END);
		
		mCountdownLabel = new TextView(context);
		mCountdownLabel.setTextColor(0xFF000000);
		mCountdownLabel.setText(" ");
		mCountdownLabel.setMaxLines(1);
		mCountdownLabel.setEllipsize(TextUtils.TruncateAt.END);

		mBottomRow = new LinearLayout(context);
		mBottomRow.setId(BOTTOM_ROW_ID);
		mBottomRow.setOrientation(LinearLayout.HORIZONTAL);
		
		mIconContainer = new RelativeLayout(context);
		mIconContainer.setPadding(0, 0, 0, 0);
		
		mGameIcon = new bfgpromoDropShadowIcon(context);
		mGameIcon.setOnClickListener(clickListener);
		mGameIcon.setId(ICON_ID);

		mGameDescriptionAndSalesTagContainer = new RelativeLayout(context);
		
		/* sales tag */
		mWeeklyTagContainer = new RelativeLayout(context);
		mWeeklyTagBackground = bfgUtils
				.loadNinePatchFromZip(mResourcesZipFile, "btn_orange.9.png");
		mWeeklyTagContainer.setBackgroundDrawable(mWeeklyTagBackground);
		mWeeklyTagContainer.setPadding(0, 0, 0, 0);
		mWeeklyTagContainer.setDuplicateParentStateEnabled(true);
		
		mTagTextContainer = new LinearLayout(context);
		mTagTextContainer.setOrientation(LinearLayout.HORIZONTAL);

		mSalesTagText = new TextView(context);
		mSalesTagText.setTextColor(0xFFFFFFFF);
		mSalesTagText.setShadowLayer(0.75f, 0, -2, 0x66000000);
		mSalesTagText.setTypeface(Typeface.DEFAULT_BOLD);
		mSalesTagText.setMaxLines(1);
		mSalesTagText.setEllipsize(TextUtils.TruncateAt.END);
					
		mSalesTagPlayButton = new ImageView(context);
		mSalesTagPlayButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		mTitleAndDescription = new RelativeLayout(context);
		
		mPlayButtonContainer = new RelativeLayout(context);
		
		/* finish sales tag */
		
		mLearnMore = new bfgpromoLearnMore(context);
		mLearnMore.setup(mResourcesZipFile, mResType);

		styleViews();
		parentViews();
		// A null notification tells updateCurrentDeal to fill the views directly, without the
		// scale-out and scale-in animation. It also starts the first countdown tick.
		updateDealManager(null);

		// Starts the shimmer loop. updateWeeklyDealLabel() re-posts itself every 50 ms until
		// preDestroy() or destroy() removes it.
		mHandler.postDelayed(mWeeklyLabelAnimator, 50);
	}

	/**
	 * Sets text sizes, paddings and layout params for every child from the size tables, then
	 * applies the orientation-specific values. Layout rules differ for tablet and phone because
	 * parentViews() nests the title, description and tag under different parents in each case.
	 */
	public void styleViews() {
		int specialTitleSize = 0;
		if( bfgUtils.getDeviceOrientation() == Configuration.ORIENTATION_PORTRAIT ){
			specialTitleSize = kSpecialTitleTextSizesPortrait[mResType];
		} else {
			specialTitleSize = kSpecialTitleTextSizesLandscape[mResType];
		}

		// This size comes from the device orientation reported by bfgUtils. The pixel-unit size
		// that styleViewsLandscape() or styleViewsPortrait() sets later, chosen by mLandscape,
		// replaces it. The min and max bounds set here still apply to the resizing view.
		mSpecialTitle.setTextSize(specialTitleSize);
		mSpecialTitle.setMinTextSize(kSpecialTitleMinTextSize[mResType]);
		mSpecialTitle.setMaxTextSize(specialTitleSize);
		
		int descriptionSize = kDescriptionTextSize[mResType];
		mGameDescription.setTextSize(descriptionSize);
		mGameDescription.setMinTextSize(kDescriptionMinimumTextSize[mResType]);
		mGameDescription.setMaxTextSize(descriptionSize);
		
		mSalesTagText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, kTagTextSizes[mResType]);
		
		// This pixel-unit call replaces the size set a few lines above, so kDescriptionTextSize is
		// what the description finally shows in pixels.
		mGameDescription.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, kDescriptionTextSize[mResType]);
		mGameDescription.setLineSpacing(0, kDescriptionLineSpacingMult[mResType]);

		mCountdownLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, kCountdownTextSize[mResType]);
		mCountdown.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, kCountdownTextSize[mResType]);

		mBackground.setPadding(kBackgroundPaddingLeft, kBackgroundPaddingTop, kBackgroundPaddingRight[mResType], kBackgroundPaddingBottom);
		
		RelativeLayout.LayoutParams countDownLabelParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mCountdownLabel.setLayoutParams(countDownLabelParams);

		RelativeLayout.LayoutParams countDownParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mCountdown.setLayoutParams(countDownParams);
		
		RelativeLayout.LayoutParams specialTitleParams = 
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		mSpecialTitle.setId(SPECIALTITLE_ID);
		mSpecialTitle.setLayoutParams(specialTitleParams);

		RelativeLayout.LayoutParams countdownContainerParams = 
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		countdownContainerParams.addRule(RelativeLayout.BELOW, SPECIALTITLE_ID);	
		countdownContainerParams.setMargins(0, kCountdownTopMargin[mResType], 0, 0);	
		mCountdownContainer.setLayoutParams(countdownContainerParams);


		RelativeLayout.LayoutParams specialTitleLayoutParams = 
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSpecialTitleLayout.setLayoutParams(specialTitleLayoutParams);
		
		RelativeLayout.LayoutParams gameTitleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// On phones, the game title and the special-title block are siblings in mVertical, so the
		// title can sit below TITLE_ID. On tablets, the title is inside mTitleAndDescription and
		// needs no such rule.
		if (!mTablet) {
			gameTitleParams.addRule(RelativeLayout.BELOW, TITLE_ID);
			gameTitleParams.setMargins(6, 12, 0, 0);
		}

		mGameTitle.setLayoutParams(gameTitleParams);
		
		RelativeLayout.LayoutParams gameIconParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		gameIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mGameIcon.setLayoutParams(gameIconParams);
		
		RelativeLayout.LayoutParams iconParams = 
			new RelativeLayout.LayoutParams(
				kPlayBtnSizes[mResType], kPlayBtnSizes[mResType]);

		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mSalesTagPlayButton.setLayoutParams(iconParams);

		RelativeLayout.LayoutParams salesTagTextParams = 
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSalesTagText.setLayoutParams(salesTagTextParams);

		RelativeLayout.LayoutParams playButtonContainerParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		mPlayButtonContainer.setPadding(kPlayBtnLeftPadding[mResType], 0, 0, 0);
		mPlayButtonContainer.setLayoutParams(playButtonContainerParams);
		
		RelativeLayout.LayoutParams tagTextContainerParams = 
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tagTextContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTagTextContainer.setLayoutParams(tagTextContainerParams);
		
		if (mTablet) {
			RelativeLayout.LayoutParams gameDescriptionParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			gameDescriptionParams.addRule(RelativeLayout.BELOW, GAMETITLE_ID);
			gameDescriptionParams.setMargins(kDescriptionPadding[mResType], kDescriptionTopMargin[mResType], 0, 0);

			mGameDescription.setLayoutParams(gameDescriptionParams);
		} else {
			RelativeLayout.LayoutParams gameDescriptionParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			gameDescriptionParams.setMargins(kDescriptionPadding[mResType], kDescriptionTopMargin[mResType], 0, 0);

			mGameDescription.setLayoutParams(gameDescriptionParams);
		}

		RelativeLayout.LayoutParams weeklyTagContainerParams;
		// On tablets, the tag sits in mVertical below the bottom row, with a fixed width and
		// centred. On phones, it shares mGameDescriptionAndSalesTagContainer with the description,
		// spans the full width and sits below it.
		if (mTablet) {

			weeklyTagContainerParams = new RelativeLayout.LayoutParams(kTagWidth,
					kTagHeights[mResType]);
			weeklyTagContainerParams
					.addRule(RelativeLayout.CENTER_HORIZONTAL);
			weeklyTagContainerParams.addRule(RelativeLayout.BELOW, BOTTOM_ROW_ID);
			mWeeklyTagContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			weeklyTagContainerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, kTagHeights[mResType]);

			weeklyTagContainerParams.addRule(RelativeLayout.BELOW, GAMEDESCRIPTION_ID);
		}
		mWeeklyTagContainer.setLayoutParams(weeklyTagContainerParams);
		
		RelativeLayout.LayoutParams gameDescriptionAndSalesTagContainer = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mGameDescriptionAndSalesTagContainer
				.setLayoutParams(gameDescriptionAndSalesTagContainer);

		RelativeLayout.LayoutParams bottomRowParams = 
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Both IDs are siblings of mBottomRow in mVertical: TITLE_ID in either layout,
		// GAMETITLE_ID only on phones.
		if (mTablet) bottomRowParams.addRule(RelativeLayout.BELOW, TITLE_ID);
		else bottomRowParams.addRule(RelativeLayout.BELOW, GAMETITLE_ID);
		bottomRowParams.setMargins(0, mLandscape ? kBottomRowTopMarginsLandscape[mResType] : kBottomRowTopMarginsPortrait[mResType], 0, 0);
		mBottomRow.setLayoutParams(bottomRowParams);

		RelativeLayout.LayoutParams titleAndDescription = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mTitleAndDescription.setPadding(mLandscape ? kTitleAndDescriptionLeftPaddingLandscape[mResType]
				: kTitleAndDescriptionLeftPaddingPortrait[mResType], 0, kTitleAndDescriptionRightPadding[mResType],  0);
		
		mTitleAndDescription.setLayoutParams(titleAndDescription);
		
		// The Learn More view is hidden below resolution level 2, but it is only added to the
		// hierarchy on tablets at level 3 or higher (parentViewsTablet), so phones never show it.
		boolean bShowLearnMore = bfgUtils.hasMinimumResolution(2);
		mLearnMore.setVisibility(bShowLearnMore ? View.VISIBLE : View.INVISIBLE);
		RelativeLayout.LayoutParams learnMoreParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		learnMoreParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		learnMoreParams.addRule(RelativeLayout.BELOW, GAMEDESCRIPTION_ID);
		mLearnMore.setLayoutParams(learnMoreParams);
		mLearnMore.setPadding(0, 0, 0, 19);
												
		RelativeLayout.LayoutParams verticalParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mVertical.setLayoutParams(verticalParams);

		RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mBackground.setLayoutParams(backgroundParams);

		RelativeLayout.LayoutParams dividerParams = 
			new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					kDividerHeight);
		mDivider.setLayoutParams(dividerParams);
		
		if (mLandscape) {
			styleViewsLandscape();
		} else {
			styleViewsPortrait();
		}
	}

	/**
	 * Locks the description to one height, sizes the icon column and icon, and indents the title
	 * block past the icon column, using the landscape tables.
	 */
	public void styleViewsLandscape() {
		mGameDescription
				.setMinimumHeight(kDescriptionMinimumHeightLandscape[mResType]);
		mGameDescription
		.setMaxHeight(kDescriptionMinimumHeightLandscape[mResType]);
		
		RelativeLayout.LayoutParams iconContainerParams = 
			new RelativeLayout.LayoutParams(
					kLeftWidthLandscape[mResType],
					RelativeLayout.LayoutParams.FILL_PARENT);
		mIconContainer.setLayoutParams(iconContainerParams);
		
		mGameIcon.resizeBitmap(kIconSizesLandscape[mResType], kIconSizesLandscape[mResType]);
		mSpecialTitle
		.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
				kSpecialTitleTextSizesLandscape[mResType]);
		mSpecialTitleLayout.setPadding(kTitlePaddingLandscape[mResType],
				0, 0, 0);
	}

	/**
	 * Same as styleViewsLandscape() but reads the portrait tables.
	 */
	public void styleViewsPortrait() {

		mGameDescription
				.setMinimumHeight(kDescriptionMinimumHeightPortrait[mResType]);
		
		mGameDescription
		.setMaxHeight(kDescriptionMinimumHeightPortrait[mResType]);
		
		ViewGroup.LayoutParams iconContainerParams = 
			new RelativeLayout.LayoutParams(
					kLeftWidthPortrait[mResType],
					RelativeLayout.LayoutParams.FILL_PARENT);
		iconContainerParams.width = kLeftWidthPortrait[mResType];
		mIconContainer.setLayoutParams(iconContainerParams);
	
		mGameIcon.resizeBitmap(kIconSizesPortrait[mResType], kIconSizesPortrait[mResType]);
		
		mSpecialTitle
				.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
						kSpecialTitleTextSizesPortrait[mResType]);
		mSpecialTitleLayout.setPadding(kTitlePaddingPortrait[mResType],
				0, 0, 0);
	}

	/**
	 * Builds the view tree once. Adding a child that already has a parent throws in Android, so
	 * calling this again requires unparentViews() first. The background, divider and overlay are
	 * direct children of this view, added in that order, so the overlay is drawn on top.
	 */
	public void parentViews() {
		mCountdownContainer.addView(mCountdownLabel);
		mCountdownContainer.addView(mCountdown);
		
		mSpecialTitleLayout.addView(mSpecialTitle);
		mSpecialTitleLayout.addView(mCountdownContainer);

		mIconContainer.addView(mGameIcon);
		mBottomRow.addView(mIconContainer);

		mPlayButtonContainer.addView(mSalesTagPlayButton);
		mTagTextContainer.addView(mSalesTagText);
		mTagTextContainer.addView(mPlayButtonContainer);
		mWeeklyTagContainer.addView(mTagTextContainer);
		mVertical.addView(mSpecialTitleLayout);
		mVertical.addView(mBottomRow);
		mBackground.addView(mVertical);

		RelativeLayout.LayoutParams felixParams
		= new RelativeLayout.LayoutParams(kFelixWidth[mResType],
				kFelixHeight[mResType]);
		
		felixParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		this.addView(mBackground);
		this.addView(mDivider);
		this.addView(mFelixOverlay, felixParams);

		if (this.mTablet) {
			parentViewsTablet();
		} else {
			parentViewsPhone();
		}
	}

	/**
	 * Tablet arrangement: the title, the description and, at resolution level 3 or higher, Learn
	 * More sit in a right-aligned block beside the icon, and the tag goes under the bottom row.
	 */
	public void parentViewsTablet() {
		mTitleAndDescription.setGravity(Gravity.RIGHT);
		mTitleAndDescription.addView(mGameTitle);
		mTitleAndDescription.addView(mGameDescription);

		if (bfgUtils.hasMinimumResolution(3)) {
			mTitleAndDescription.addView(mLearnMore);
		}

		mBottomRow.addView(mTitleAndDescription);
		mVertical.addView(mWeeklyTagContainer); // only for tablet
	}

	/**
	 * Phone arrangement: the game title goes directly in mVertical, and the description and tag
	 * stack beside the icon in the bottom row.
	 */
	public void parentViewsPhone() {
		mVertical.addView(mGameTitle);
		mGameDescriptionAndSalesTagContainer.addView(mGameDescription);
		mGameDescriptionAndSalesTagContainer.addView(mWeeklyTagContainer);
		mBottomRow.addView(mGameDescriptionAndSalesTagContainer);
	}

	/**
	 * Detaches every child from every container, so parentViews() can rebuild the tree without
	 * hitting already-parented children.
	 */
	public void unparentViews() {
		mTitleAndDescription.removeAllViews();
		mCountdownContainer.removeAllViews();
		mSpecialTitleLayout.removeAllViews();
		mVertical.removeAllViews();
		mVertical.removeAllViews();
		mIconContainer.removeAllViews();
		mBottomRow.removeAllViews();

		mTagTextContainer.removeAllViews();
		mPlayButtonContainer.removeAllViews();
		mTagTextContainer.removeAllViews();
		mWeeklyTagContainer.removeAllViews();
		mGameDescriptionAndSalesTagContainer.removeAllViews();
		mBackground.removeAllViews();
		this.removeAllViews();
	}

	/**
	 * Replaces the deal manager with a new instance and re-resolves the active deal. A null
	 * notification (the first call, from setup) updates the views at once; a real startup-settings
	 * notification animates the swap. It then runs one countdown tick, which schedules further
	 * ticks.
	 */
	public void updateDealManager(NSNotification notification) {
		mDealManager = new bfgpromodashboardWeeklyDealManager();
		updateCurrentDeal(notification == null);
		countdownCallback();
	}

	/**
	 * Acts only when the manager returns a different deal object, compared by reference. If there
	 * is no deal, the card becomes invisible and stays so until a later call finds one. If
	 * updateImmediately is false, the new deal's text is applied by the reveal runnable after the
	 * scale-out, not here.
	 */
	private void updateCurrentDeal(boolean updateImmediately) {
		bfgpromodashboardWeeklyDeal currentDeal = mDealManager.getActiveDeal();

		if (mDeal != currentDeal) {
			mDeal = currentDeal;
			if (mDeal == null) {
				Log.d(TAG, "bfgpromodashbaordWeeklyView.m - Failed to getActiveDeal");
				setVisibility(View.INVISIBLE);
				return;

			}
			
			if (updateImmediately) setupDealViews();
			else mHandler.post(mDealHideRunner);
		}
	}

	/**
	 * Requires mDeal to be non-null. The "ends in" label is set only for a deal with an end time
	 * whose symbolic name is not "default"; otherwise it keeps its previous text.
	 */
	private void setupDealViews() {
		loadImages();
		if (mDeal.end != null && mDeal.symbolicname.compareTo("default") != 0) {
			mCountdownLabel.setText(bfgStrings
					.stringFromKey("bfgpromodashboard/endsin"));
		}
		mGameTitle.setText(mDeal.gametitle);
		mSpecialTitle.setText(mDeal.title);
		mGameDescription.setText(mDeal.description);
	}

	/**
	 * Reloads the current deal's icon after an icon update notification. It does nothing before
	 * setup() has created the icon view or while no deal is active, and it keeps the old image if
	 * loading returns null.
	 */
	public void updateIcon(NSNotification notification) {
		if (mDeal == null || mGameIcon == null) return;
		
		Bitmap bitmap = bfgIconManager.sharedInstance().loadImage(mDeal.icon);

		if (bitmap != null) {
			mGameIcon.setImageBitmap(bitmap);
		}
	}

	/**
	 * Shows the percent-off tag only for a non-zero savings value and only if the tag background
	 * loaded. It then loads the icon. The countdown row is shown or hidden only when the icon
	 * bitmap loads, so a missing icon leaves it in its previous state.
	 */
	private void loadImages() {
		// tag and icon
		if (mDeal.savings != 0) {
			if (mWeeklyTagBitmap == null) {
				mWeeklyTagBitmap = bfgUtils
						.loadNinePatchFromZip(
								mResourcesZipFile,
								"btn_orange.9.png");
				mWeeklyTagBitmapDown = bfgUtils
						.loadNinePatchFromZip(
								mResourcesZipFile,
								"btn_orange_down.9.png");
			}

			if (mWeeklyTagBitmap != null) {
				mSalesTagPlayButton.setImageBitmap(bfgUtils.loadImageFromZipFile(mResourcesZipFile, "icn_more_white.png"));
				mWeeklyTagContainer.setVisibility(View.VISIBLE);
				// State lists take the first matching entry, so the pressed state must come
				// before the plain enabled state.
				StateListDrawable drawableStates = new StateListDrawable();
				drawableStates.addState(new int[] {
						android.R.attr.state_pressed }, mWeeklyTagBitmapDown);
				drawableStates.addState(new int[] { android.R.attr.state_enabled },
						mWeeklyTagBitmap);

				mWeeklyTagContainer.setBackgroundDrawable(drawableStates);
				mWeeklyTagContainer.setPadding(0, 0, 0, 0);
				
				// Converts the savings amount into localized percent-off text.
				String amountString = bfgStrings
						.getPercentOffLocalized(mDeal.savings);
				mSalesTagText.setText(amountString);
			} else {
				mWeeklyTagContainer.setVisibility(View.INVISIBLE);
			}
		} else {
			mWeeklyTagContainer.setVisibility(View.INVISIBLE);
		}

		Bitmap bitmap = bfgIconManager.sharedInstance().loadImage(mDeal.icon);

		if (bitmap != null) {
			mGameIcon.setImageBitmap(bitmap);

			if (mDeal.end == null) {
				mCountdownContainer.setVisibility(View.INVISIBLE);
			} else {
				mCountdownContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Registered in the constructor for the app pause notification, and currently does nothing.
	 */
	@SuppressWarnings("unused")
	public void resignNotification(NSNotification notification) {
	}
	
	/**
	 * Registered in the constructor for the app resume notification, and currently does nothing.
	 */
	@SuppressWarnings("unused")
	public void activatedNotification(NSNotification notification) {
	}
	
	/**
	 * One countdown tick. It first re-checks the active deal, which may start an animated swap. It
	 * stops re-posting when there is no deal or the deal has no end time. Otherwise it splits the
	 * remaining time into days, hours, minutes and seconds and schedules the next tick in 1000 ms
	 * through run().
	 */
	private void countdownCallback() {
		updateCurrentDeal(false);

		if (mDeal == null) {
			return;
		} else if (mDeal.end == null) {
			return;
		}

		// update countdown ui
		GregorianCalendar sysCalendar = new GregorianCalendar();
		// Milliseconds from now until the deal ends.
		long diff_ms = mDeal.end.getTime() - sysCalendar.getTime().getTime();
		long diff_s = diff_ms / 1000;

		long diff_m = diff_s / 60;
		long diff_h = diff_m / 60;
		long diff_d = diff_h / 24;

		// Each unit is reduced to its remainder within the next larger unit. For example,
		// 93,784,000 ms gives 93,784 s, 1,563 min, 26 h and 1 day, which reduce to 4 s, 3 min and
		// 2 h.
		diff_s = diff_s - (diff_m * 60);
		diff_m = diff_m - (diff_h * 60);
		diff_h = diff_h - (diff_d * 24);

		String newText;
		// Under one day the format is HH:MM:SS; for example, 3,723,000 ms gives "01:02:03".
		// Exactly one day uses the singular day string ("01" plus mDayString), and more days use
		// mDaysString.
		if (diff_d < 1) {
			newText = String.format("%02d:%02d:%02d", diff_h, diff_m, diff_s);
		} else if (diff_d == 1) {
			newText = String.format("%02d %s", diff_d, mDayString);
		} else {
			newText = String.format("%02d %s", diff_d, mDaysString);
		}

		// The text is only set when it changes, which avoids a relayout on ticks where the
		// displayed value stays the same, such as every tick while whole days are shown.
		CharSequence oldText = mCountdown.getText();
		if (!oldText.equals(newText))
			mCountdown.setText(newText);

		mHandler.postDelayed(this, 1000);
	}

	/**
	 * Slides the gradient 6 pixels right by changing the shader's local translation, then redraws
	 * the title so the new offset shows. It re-posts itself every 50 ms. It relies on the shader
	 * set on mSpecialTitle in setup().
	 */
	private void updateWeeklyDealLabel() {
		Shader textShader = mSpecialTitle.getPaint().getShader();
		Matrix shaderMatrix = new Matrix();
		textShader.getLocalMatrix(shaderMatrix);
				
		mGradientOffset += 6;
		if (mGradientOffset >= kWeeklyLabelAnimMax) {
			mGradientOffset = 0;
		}
		
		shaderMatrix.setTranslate(mGradientOffset,0);
		textShader.setLocalMatrix(shaderMatrix);
		
		mSpecialTitle.invalidate();
				
		mHandler.postDelayed(mWeeklyLabelAnimator, 50);
	}
	
	/**
	 * Requires an active deal, because it reads mDeal directly. It records two reporting entries
	 * (the current UI type, then the deal's symbolic name), marks the session end event, and opens
	 * the deal URL only if one is set.
	 */
	public void dealClicked() {
		bfgReporting.sharedInstance().logData(19,
				bfgManager.sharedInstance().currentUITypeAsString());

		bfgReporting.sharedInstance().logData(
				20, mDeal.symbolicname);
		bfgManager.sharedInstance().setSessionEndEvent(
				"special");
		
		if (mDeal.url != null) {
			bfgManager.sharedInstance().navigateToURL(mDeal.url, false);
		}
	}

	/**
	 * Cancels every runnable this view posts to mHandler, which stops the countdown and shimmer
	 * loops and any pending swap step. A reveal already posted through bfgManager.postDelayed is
	 * not posted to mHandler, so this does not cancel it.
	 */
	public void preDestroy() {
		mHandler.removeCallbacks(mDealHideRunner);
		mHandler.removeCallbacks(mDealRevealRunner);
		mHandler.removeCallbacks(mWeeklyLabelAnimator);
		mHandler.removeCallbacks(this);
	}
	
	/**
	 * Does the same cancellation as preDestroy() and also unregisters this view from every
	 * notification it observed, so no callback reaches it afterwards.
	 */
	@Override
	public void destroy() {
		
		// Remove all notification listeners
		NSNotificationCenter nsc = NSNotificationCenter.defaultCenter();
		if (nsc != null) nsc.removeObserver(this);
		
		mHandler.removeCallbacks(mDealHideRunner);
		mHandler.removeCallbacks(mDealRevealRunner);
		mHandler.removeCallbacks(mWeeklyLabelAnimator);
		mHandler.removeCallbacks(this);
	}

	/**
	 * Joins the swap steps. When the scale-out finishes, the card is hidden and the reveal is
	 * scheduled 100 ms later. When the scale-in finishes, the animation is detached and reset so
	 * the next swap can start it again.
	 */
	public void onAnimationEnd(Animation animation) {
		if (animation == scaleOutAnim) {
			this.setVisibility(View.INVISIBLE);
			bfgManager.postDelayed(mDealRevealRunner, 100);
		} else if (animation == scaleInAnim) {
			this.setAnimation(null);
			scaleInAnim.reset();
			scaleInAnim.setStartTime(0);
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}
	
	public void onAnimationStart(Animation animation) {
	}

	public void onRearrangeViews() {
	}

	/**
	 * The countdown loop: mHandler posts this object, and each run performs one tick, which posts
	 * the next one.
	 */
	public void run() {
		countdownCallback();
		
	}
	
	/**
	 * Positions the card vertically by offsetting the background, the overlay and the divider by
	 * the same topMargin. For example, with mResType 2 and topMargin 10, the overlay top is -36 +
	 * 10 = -26 and the divider top is 67 + 10 = 77. Only this view's own params get leftMargin. It
	 * needs layout params already attached to all four views, of RelativeLayout type.
	 */
	public void setMargins(int leftMargin, int topMargin) {
		RelativeLayout.LayoutParams templateParams = 
			(RelativeLayout.LayoutParams) mBackground.getLayoutParams();
		
		templateParams.setMargins(0, topMargin, 0, 0);
		mBackground.setLayoutParams(templateParams);
		
		templateParams = (RelativeLayout.LayoutParams) mFelixOverlay.getLayoutParams();
		templateParams.setMargins(0, kFelixOverlayMarginTop[mResType][1] + topMargin, 0, 0);
		mFelixOverlay.setLayoutParams(templateParams);
		
		templateParams = (RelativeLayout.LayoutParams) mDivider.getLayoutParams();
		templateParams.setMargins(5, kDividerMarginTop[mResType] + topMargin, 6, 0);
		mDivider.setLayoutParams(templateParams);
		
		templateParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
		templateParams.setMargins(leftMargin, 0, 0, 0);
		this.setLayoutParams(templateParams);
	}
}
