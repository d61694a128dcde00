package com.telvator.bfglib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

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

    public void start(ZipLoaderVM resourcesZipFile, ZipLoaderVM gameSpecificZipFile, View.OnClickListener listener)
    {
        mResourcesZipFile = resourcesZipFile;
        mGameSpecificZipFile = gameSpecificZipFile;
        update();
    }

    public void update()
    {
        mResType = bfgUtils.sharedInstance().getScreenResolutionType();
        mLandscape = bfgUtils.sharedInstance().isLandscape();
        mIsWindowed = bfgManager.sharedInstance().isWindowed();
    }

    public void onRearrangeViews()
    {
    }

    public void destroy()
    {
    }
}
