package com.telvator.bfglib;

import android.content.Context;
import android.widget.RelativeLayout;

public class bfgpromoLearnMore extends RelativeLayout
{
    public bfgpromoLearnMore(Context context)
    {
        super(context);
    }

    public void setup(ZipLoaderVM resourcesZipFile, int resType)
    {
    }
}
