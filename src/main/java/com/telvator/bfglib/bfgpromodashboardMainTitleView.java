/*
 * Builds a promo dashboard panel: a half-transparent rounded background that holds a game icon, an
 * auto-resizing title, and two image buttons for play and main menu. start() creates every view
 * once and loads its bitmaps from the two zip loaders. parentViews() then nests them: button
 * wrappers into mButtonsRowColumn, icon, title and that container into mCenterContent, that into
 * mBackground, and mBackground into this view. styleViews() then applies sizes and RelativeLayout
 * rules chosen by mLandscape, mTablet and mResType. onRearrangeViews() detaches the whole tree and
 * repeats parenting and styling, reusing the same view objects and bitmaps; every size table has
 * four entries indexed by mResType, so it must stay within 0..3.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class bfgpromodashboardMainTitleView extends bfgpromodashboardBaseView
{
	/**
	 * The shared click listener sees these public IDs through getId() on the icon, play button and
	 * menu button. All four IDs must differ, because the style methods' RelativeLayout rules find
	 * siblings by them.
	 */
	public static final int ICON_ID = 8194;
	private static final int TITLE_ID = 8193;
	/**
	 * Set on both the play wrapper and the play button inside it; the menu wrapper's BELOW and
	 * RIGHT_OF rules resolve against the wrapper, its sibling in mButtonsRowColumn.
	 */
	public static final int PLAY_BTN_ID = 8195;
	public static final int MENU_BTN_ID = 8196;
	
	/**
	 * ARGB value with alpha 0x7f over black, so the panel background is about half transparent.
	 */
	private static final int kBackgroundUpColor = 0x7f000000;
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kTitleTextSizesLandscape[] = { 20, 28, 30, 30 };
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kTitleTextSizesPortrait[] = { 50, 31, 36, 36 };
	//lowest text size details
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kTitleMinTextSize[] = { 12, 16, 16, 16 };
	
	/**
	 * Button label sizes, applied in pixels (COMPLEX_UNIT_PX) to both labels in styleViews; for
	 * example, mResType 2 gives 28 px.
	 */
	private static final int kButtonTextSizes[] = { 17, 24, 28, 28 };
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kIconSizesLandscape[] = { 86, 120, 132, 132 };
	/**
	 * Copied from the landscape entries, so the icon has the same size in both orientations, and
	 * editing kIconSizesLandscape changes both.
	 */
	private static final int kIconSizesPortrait[] = { kIconSizesLandscape[0], kIconSizesLandscape[1], kIconSizesLandscape[2], kIconSizesLandscape[3] };
	
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kPaddingLandscape[][] =
	{
		{ 20, 29, 21, 13 },
		{ 20, 32, 21, 13 },
		{ 19, 37, 20, 25 },
		{ 19, 37, 20, 25 }
	};
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kPaddingPortrait[][] =
	{
		{ 15, 23, 15, 44 },
		{ 43, 18, 48, 0 },
		{ 46, 18, 47, 0 },
		{ 46, 18, 47, 0 }
	};
	
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kLabelLeftMarginsPortrait[] = { 38, 70, 70, 70 };
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kLabelLeftMarginsLandscape[] = { 43, 63, 70, 70 };
	
	//This is used only if we have a phone format. Includes left margin and an extra top margin
	private static final int kTitleMarginsPhoneOnly[] = { 4, -3, 0, 0 };
	
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kMinimumTitleHeightPortrait[] = { 57, 91, 103, 103 };
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kIconLeftMarginPortrait[] = { 0, -3, -3, -3 };
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kIconRightMarginPortrait[] = { 0, 27, 32, 32 };
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kTitleTopMarginsLandscape[] = { 3, 2, 4, 4 };
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kMinimumTitleHeightLandscape[] = { 89, 72, 79, 79 };
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kMenuButtonTopMarginPortrait[] = { 20, 20, 20, 20 };
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kMenuButtonTopMarginLandscape[] = { 27, 27, 30, 30 };
	
	//Landscape - portrait - landscape hd - portrait hd
	private static final int kButtonWidthLandscape[] = { 138, 217, 241, 241 };
	/**
	 * Each height is also passed, halved, as the third setDimensions argument; for example,
	 * landscape mResType 1 gives 62 and 31.0f.
	 */
	private static final int kButtonHeightLandscape[] = { 42, 62, 69, 69 };
	
	private static final int kButtonWidthPortrait[] = { 132, 216, 241, 241 };
	private static final int kButtonHeightPortrait[] = { 40, 63, 68, 68 };
	
	/**
	 * Kept after loadImages; onRearrangeViews re-parents views but never reloads images, so this
	 * bitmap and the button bitmaps persist.
	 */
	private Bitmap mIconBitmap;
	private bfgpromoRoundedRectLayout mBackground;
	
	/**
	 * Created in start and emptied in onRearrangeViews, but parentViews never adds it to the view
	 * tree.
	 */
	@SuppressWarnings("unused")
	private RelativeLayout mIconAndButtonsContainer;
	/**
	 * Holds the two button wrappers. Its children's rules make them stack in landscape and on
	 * portrait tablets, and sit side by side on portrait phones.
	 */
	private RelativeLayout mButtonsRowColumn;
	private RelativeLayout mPlayButtonWrapper;
	private RelativeLayout mMainButtonWrapper;
	
	/**
	 * Sole child of mBackground; the rules that reference ICON_ID and TITLE_ID resolve among its
	 * children.
	 */
	private RelativeLayout mCenterContent;
	
	private TextView mPlayButtonText;
	private TextView mMainButtonText;
	
	private bfgpromoDropShadowIcon mIcon;
	private bfgpromoDropShadowIcon mPlayButton;
	private bfgpromoDropShadowIcon mMainButton;
	
	private AutoResizingTextView mTitle;

	/**
	 * All constructors only delegate, so every view field stays null until start() runs;
	 * onRearrangeViews dereferences them and must not run before start.
	 */
	public bfgpromodashboardMainTitleView(Context context)
	{
		super(context);
	}
	
	public bfgpromodashboardMainTitleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public bfgpromodashboardMainTitleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	//initialize and create all the views inside the container
	@Override
	public void start(ZipLoaderVM zipFile, ZipLoaderVM gameSpecificZipFile, View.OnClickListener clickListener)
	{
		// The base-class flags read below (mTablet, mIsWindowed, mLandscape, mResType) and the zip
		// loaders are used only after update() and super.start() have both run.
		this.update();
		super.start(zipFile, gameSpecificZipFile, clickListener);
		Context ctxt = this.getContext();
		this.mCenterContent = new RelativeLayout(this.getContext());
		
		//view background
		this.mBackground = new bfgpromoRoundedRectLayout(ctxt, kBackgroundUpColor, 0, true, 15.0f);
		this.mIconAndButtonsContainer = new RelativeLayout(ctxt);

		this.mIcon = new bfgpromoDropShadowIcon(ctxt);
		
		this.mIcon.setId(ICON_ID);
		
		// The icon, play button and menu button share this one listener, which tells them apart by
		// view ID.
		this.mIcon.setOnClickListener(clickListener);
		
		this.mTitle = new AutoResizingTextView(ctxt);
		this.mTitle.setId(TITLE_ID);

		this.mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		this.mTitle.setTextColor(0xffffffff);

		// White bold text; AutoResizingTextView shrinks it between the min and max sizes set in
		// the style methods.
		this.mTitle.setText(bfgStrings.stringFromKey("bfgpromodashboard_maintitle/maintitle"));
		
		this.mButtonsRowColumn = new RelativeLayout(ctxt);

		this.mPlayButtonWrapper = new RelativeLayout(ctxt);
		this.mPlayButtonWrapper.setId(PLAY_BTN_ID);
		
		this.mPlayButtonText = new TextView(ctxt);
		
		this.mPlayButtonText.setTextColor(0xff003399);
		this.mPlayButtonText.setTypeface(Typeface.DEFAULT_BOLD);

		// Picks the label key from bfgManager's windowed state: the resume key when windowed,
		// otherwise the play-now key.
		String playText = bfgStrings.stringFromKey(
				bfgManager.sharedInstance().isWindowed() ?
				"bfgpromodashboard/resume_buttontitle" : "bfgpromodashboard/playnow_buttontitle");
				
		this.mPlayButtonText.setText(playText);
		
		this.mPlayButton = new bfgpromoDropShadowIcon(this.getContext());
		
		this.mPlayButton.setDropShadowParams(0, 0, 0, 0);
		
		this.mPlayButton.setId(PLAY_BTN_ID);
		
		this.mPlayButton.setOnClickListener(clickListener);

		this.mMainButtonWrapper = new RelativeLayout(ctxt);
		this.mMainButtonWrapper.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		this.mMainButtonText = new TextView(ctxt);
		
		this.mMainButtonText.setTextColor(0xff003399);
		// Provisional size from the first table entry; styleViews overwrites it with
		// kButtonTextSizes[mResType].
		this.mMainButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kButtonTextSizes[0]);
		this.mMainButtonText.setTypeface(Typeface.DEFAULT_BOLD);

		String mainText;
		if(mTablet)
		{
			mainText = bfgStrings.stringFromKey("bfgpromodashboard/mm_buttontitle");
		}
		else
		{
			mainText = bfgStrings.stringFromKey("bfgpromodashboard/m_buttontitle");
		}
		
		this.mMainButtonText.setText(mainText);
		// One line only, so a long translated label is cut with a trailing ellipsis instead of
		// growing the button.
		this.mMainButtonText.setMaxLines(1);
		this.mMainButtonText.setEllipsize(TextUtils.TruncateAt.END);
		
		this.mMainButton = new bfgpromoDropShadowIcon(this.getContext());
		this.mMainButton.setDropShadowParams(0, 0, 0, 0);
		this.mMainButton.setOnClickListener(clickListener);
		
		this.mMainButton.setId(MENU_BTN_ID);
		
		//Only enable if the game is windowed
		if(!mIsWindowed)
		{
			// INVISIBLE hides the menu button but keeps its space in layout, so the play button's
			// position does not shift.
			this.mMainButtonWrapper.setVisibility(View.INVISIBLE);
		}

		// Bitmap sizes are taken from mLandscape and mResType at this moment; later rearranges
		// restyle the views but keep these bitmaps.
		this.loadImages();

		this.parentViews();

		this.styleViews();
	}
	
	/**
	 * Sets both button labels for the current resolution type, then hands all layout rules to one
	 * orientation method; for example, mResType 2 gives 28 px labels.
	 */
	public void styleViews()
	{
		this.mPlayButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kButtonTextSizes[mResType]);
		this.mMainButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kButtonTextSizes[mResType]);
		if(mLandscape)
		{
			this.styleLandscape();
		}
		else
		{
			this.stylePortrait();
		}
	}
	
	/**
	 * Android's addView throws if a child already has a parent, so this works only on freshly
	 * built views or after onRearrangeViews has emptied every container.
	 */
	public void parentViews()
	{
		this.mPlayButtonWrapper.addView(this.mPlayButton);
		this.mPlayButtonWrapper.addView(this.mPlayButtonText);
		
		this.mMainButtonWrapper.addView(this.mMainButton);
		this.mMainButtonWrapper.addView(this.mMainButtonText);
		
		this.mButtonsRowColumn.addView(this.mPlayButtonWrapper);
		this.mButtonsRowColumn.addView(this.mMainButtonWrapper);
		
		this.mCenterContent.addView(this.mIcon);
		this.mCenterContent.addView(this.mTitle);
		this.mCenterContent.addView(this.mButtonsRowColumn);
		
		this.mBackground.addView(this.mCenterContent);
		
		this.addView(this.mBackground);
	}
	
	/**
	 * Landscape layout: the icon is centred at the top, a fixed-height title spans the width below
	 * it, and the buttons are centred below the title with menu under play.
	 */
	public void styleLandscape()
	{
		// The title starts at its maximum size and may shrink down to kTitleMinTextSize.
		this.mTitle.setTextSize(kTitleTextSizesLandscape[mResType]);
		this.mTitle.setMinTextSize(kTitleMinTextSize[mResType]);
		this.mTitle.setMaxTextSize(kTitleTextSizesLandscape[mResType]);
		
		// Both buttons get the same size; for example, mResType 0 gives 138 by 42 with 21.0f as
		// the third argument.
		this.mMainButton.setDimensions(kButtonWidthLandscape[mResType], kButtonHeightLandscape[mResType], (float)kButtonHeightLandscape[mResType]/2);
		this.mPlayButton.setDimensions(kButtonWidthLandscape[mResType], kButtonHeightLandscape[mResType], (float)kButtonHeightLandscape[mResType]/2);
		this.mIcon.setDimensions(kIconSizesLandscape[mResType], kIconSizesLandscape[mResType]);

		RelativeLayout.LayoutParams buttonTextParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Each label gets its own params object, indented from the wrapper's left edge and centred
		// vertically over the button image.
		buttonTextParams.setMargins(kLabelLeftMarginsLandscape[mResType], 0, 0, 0);
		buttonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		this.mPlayButtonText.setLayoutParams(buttonTextParams);

		RelativeLayout.LayoutParams buttonTextParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		buttonTextParams2.setMargins(kLabelLeftMarginsLandscape[mResType], 0, 0, 0);
		buttonTextParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		
		this.mMainButtonText.setLayoutParams(buttonTextParams2);
		
		
		//to the landscape menu button we add a top margin
		
		RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Places the menu wrapper under the play wrapper, with a gap of 27 or 30 px depending on
		// mResType.
		menuButtonParams.setMargins(0, kMenuButtonTopMarginLandscape[mResType], 0, 0);
		menuButtonParams.addRule(RelativeLayout.BELOW, PLAY_BTN_ID);
		
		this.mMainButtonWrapper.setLayoutParams(menuButtonParams);
		
		this.mTitle.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		this.mIcon.setLayoutParams(iconParams);
		
		RelativeLayout.LayoutParams titleParams =
			new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, kMinimumTitleHeightLandscape[mResType]);
			
		RelativeLayout.LayoutParams titleParams2 =
			new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, kMinimumTitleHeightLandscape[mResType]);
		
		// The title sits under the icon, with a small top margin and a 5 px bottom margin.
		titleParams.addRule(RelativeLayout.BELOW, ICON_ID);
		titleParams.setMargins(0, kTitleTopMarginsLandscape[mResType], 0, 5);
		
		// Min and max height are equal, and the params height matches them, which pins the title's
		// height so font shrinking, not growth, fits long text.
		this.mTitle.setMinimumHeight(kMinimumTitleHeightLandscape[mResType]);
		this.mTitle.setMaxHeight(kMinimumTitleHeightLandscape[mResType]);

		this.mTitle.setLayoutParams(titleParams);
		
		titleParams2.addRule(RelativeLayout.BELOW, ICON_ID);
		
		RelativeLayout.LayoutParams rowColumnParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		rowColumnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The button column is centred horizontally and placed under the title.
		rowColumnParams.addRule(RelativeLayout.BELOW, TITLE_ID);

		this.mButtonsRowColumn.setLayoutParams(rowColumnParams);
		// setPadding order is left, top, right, bottom; for example, mResType 2 gives 19, 37, 20,
		// 25.
		this.mBackground.setPadding(
				kPaddingLandscape[mResType][0],
				kPaddingLandscape[mResType][1],
				kPaddingLandscape[mResType][2],
				kPaddingLandscape[mResType][3]);

		RelativeLayout.LayoutParams backgroundLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Landscape fills the parent in both directions; portrait uses wrap-content height.
		this.mBackground.setLayoutParams(backgroundLayoutParams);
	}

	/**
	 * Portrait layout differs by form factor. Tablets put the title first with the icon below it.
	 * Phones put the icon at top-left with the title to its right. In both cases the buttons sit
	 * right of the icon and below the title.
	 */
	public void stylePortrait()
	{	
		this.mTitle.setTextSize(kTitleTextSizesPortrait[mResType]);
		this.mTitle.setMinTextSize(kTitleMinTextSize[mResType]);
		this.mTitle.setMaxTextSize(kTitleTextSizesPortrait[mResType]);

		this.mMainButton.setDimensions(kButtonWidthPortrait[mResType], kButtonHeightPortrait[mResType], (float)kButtonHeightPortrait[mResType]/2);
		this.mPlayButton.setDimensions(kButtonWidthPortrait[mResType], kButtonHeightPortrait[mResType], (float)kButtonHeightPortrait[mResType]/2);
		this.mIcon.setDimensions(kIconSizesPortrait[mResType], kIconSizesPortrait[mResType]);
		
		RelativeLayout.LayoutParams buttonTextParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		buttonTextParams.setMargins(kLabelLeftMarginsPortrait[mResType], 0, 0, 0);
		buttonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		this.mPlayButtonText.setLayoutParams(buttonTextParams);
		
		RelativeLayout.LayoutParams buttonTextParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		buttonTextParams2.setMargins(kLabelLeftMarginsPortrait[mResType], 0, 0, 0);
		buttonTextParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		
		this.mMainButtonText.setLayoutParams(buttonTextParams2);
		
		RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Tablets stack menu under play; phones place menu to the right of play with a fixed 12 px
		// gap.
		if(this.mTablet)
		{
			menuButtonParams.setMargins(0, kMenuButtonTopMarginPortrait[mResType], 0, 0);
			menuButtonParams.addRule(RelativeLayout.BELOW, PLAY_BTN_ID);
		}
		else
		{
			menuButtonParams.setMargins(12, 0, 0, 0);
			menuButtonParams.addRule(RelativeLayout.RIGHT_OF, PLAY_BTN_ID);
		}
		
		this.mMainButtonWrapper.setLayoutParams(menuButtonParams);
		
		// Title text is left-aligned in portrait, unlike the centred landscape title.
		this.mTitle.setGravity(Gravity.LEFT);
		
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Without a BELOW rule on phones, the icon stays at the top-left of mCenterContent.
		if(this.mTablet)
		{
			iconParams.addRule(RelativeLayout.BELOW, TITLE_ID);
		}
		
		// For example, mResType 1 gives a -3 px left margin and a 27 px right margin, separating
		// the icon from the title and buttons.
		iconParams.setMargins(kIconLeftMarginPortrait[mResType], 0, kIconRightMarginPortrait[mResType], 0);
		
		this.mIcon.setLayoutParams(iconParams);
		
		RelativeLayout.LayoutParams titleParams =
			new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		if(this.mTablet)
		{
			titleParams.setMargins(0, 0, 0, 5);
		}
		else
		{
			// On phones only: a 4 px left margin and a -3 px top margin, which nudges the title
			// upward.
			titleParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
			titleParams.setMargins(kTitleMarginsPhoneOnly[0], kTitleMarginsPhoneOnly[1], 0, 5);
		}
		
		// Equal min and max height pin the title's height even though the params use WRAP_CONTENT.
		this.mTitle.setMinimumHeight(kMinimumTitleHeightPortrait[mResType]);
		this.mTitle.setMaxHeight(kMinimumTitleHeightPortrait[mResType]);
		
		this.mTitle.setLayoutParams(titleParams);

		RelativeLayout.LayoutParams buttonsRowColumnParams =
			new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The button container fills the space right of the icon and below the title.
		buttonsRowColumnParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
		buttonsRowColumnParams.addRule(RelativeLayout.BELOW, TITLE_ID);

		if(!this.mTablet)
		{
			// Phones reuse the title's 4 px left margin, so the buttons line up under the title
			// text.
			buttonsRowColumnParams.setMargins(kTitleMarginsPhoneOnly[0], 0, 0, 0);
		}
		
		this.mButtonsRowColumn.setLayoutParams(buttonsRowColumnParams);
		
		this.mBackground.setPadding(
				kPaddingPortrait[mResType][0],
				kPaddingPortrait[mResType][1],
				kPaddingPortrait[mResType][2],
				kPaddingPortrait[mResType][3]);

		RelativeLayout.LayoutParams backgroundLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		this.mBackground.setLayoutParams(backgroundLayoutParams);
	}

	/**
	 * The null checks let this run before the views exist without failing; start() calls it only
	 * after creating all three.
	 */
	public void loadImages()
	{
		int buttonWidth = mLandscape ? kButtonWidthLandscape[mResType] : kButtonWidthPortrait[mResType];
		int buttonHeight = mLandscape ? kButtonHeightLandscape[mResType] : kButtonHeightPortrait[mResType];
		
		if(this.mIcon != null)
		{
			// The icon image comes from the game-specific zip; the button states come from the
			// shared resources zip.
			this.mIconBitmap = bfgUtils.loadImageFromZipFile(this.mGameSpecificZipFile, "maintitle.png");
			this.mIcon.setImageBitmap(this.mIconBitmap);
		}
		
		if(this.mPlayButton != null)
		{
			Bitmap up = bfgUtils.loadImageFromZipFile(this.mResourcesZipFile, "btn_play_up.png");
			Bitmap down = bfgUtils.loadImageFromZipFile(this.mResourcesZipFile, "btn_play_down.png");

			// Each button gets up and down state bitmaps plus the width and height chosen above
			// for the current orientation.
			this.mPlayButton.setImageBitmap(up, down, buttonWidth, buttonHeight);
		}
		
		if(this.mMainButton != null)
		{
			Bitmap up = bfgUtils.loadImageFromZipFile(this.mResourcesZipFile, "btn_main_up.png");
			Bitmap down = bfgUtils.loadImageFromZipFile(this.mResourcesZipFile, "btn_main_down.png");
			
			this.mMainButton.setImageBitmap(up, down, buttonWidth, buttonHeight);
		}
	}
	
	@Override
	public void onRearrangeViews()
	{
		// super.update() runs before styleViews, so the new layout reads whatever base-class state
		// that call leaves.
		super.update();
		// Every container is emptied, this view included, so that no child still has a parent when
		// parentViews re-adds it.
		this.mIconAndButtonsContainer.removeAllViews();
		this.mBackground.removeAllViews();
		this.mPlayButtonWrapper.removeAllViews();
		this.mMainButtonWrapper.removeAllViews();
		this.mButtonsRowColumn.removeAllViews();
		this.mCenterContent.removeAllViews();
		this.removeAllViews();
		this.parentViews();
		this.styleViews();
		
	}
}
