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
        throw new UnsupportedOperationException("issue 5");
    }

    public bfgpromodashboardBaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        throw new UnsupportedOperationException("issue 5");
    }

    public bfgpromodashboardBaseView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        throw new UnsupportedOperationException("issue 5");
    }

    public void start(ZipLoaderVM resourcesZipFile, ZipLoaderVM gameSpecificZipFile, View.OnClickListener listener)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void update()
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void onRearrangeViews()
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void destroy()
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
