package com.telvator.bfglib;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Base of the dashboard panels: holds the two zips and the screen facts the panels read to pick
 * their per-resolution table rows.
 */
public class bfgpromodashboardBaseView extends RelativeLayout
{
    protected ZipLoaderVM mResourcesZipFile;
    protected ZipLoaderVM mGameSpecificZipFile;
    protected int mResType;
    protected boolean mLandscape;
    protected boolean mTablet;
    protected boolean mIsWindowed;

    public bfgpromodashboardBaseView(Context context)
    {
        super(context);
    }

    public bfgpromodashboardBaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public bfgpromodashboardBaseView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The listener is not kept here. update needs bfgUtils.initialize and bfgManager to have been
     * set up.
     */
    public void start(ZipLoaderVM resourcesZipFile, ZipLoaderVM gameSpecificZipFile, View.OnClickListener listener)
    {
        mResourcesZipFile = resourcesZipFile;
        mGameSpecificZipFile = gameSpecificZipFile;
        update();
    }

    /** Reads the resolution type, orientation, device class and dashboard mode again. */
    public void update()
    {
        // Throws a NullPointerException if bfgUtils has not been initialized.
        mResType = bfgUtils.sharedInstance().getScreenResolutionType();
        mLandscape = bfgUtils.sharedInstance().isLandscape();
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and xlarge screens count as tablets; normal and small do not.
        mTablet = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        mIsWindowed = bfgManager.sharedInstance().isWindowed();
    }

    public void onRearrangeViews()
    {
        // This class only rereads the screen facts; its views are not rearranged here.
        update();
    }

    public void destroy()
    {
    }
}
