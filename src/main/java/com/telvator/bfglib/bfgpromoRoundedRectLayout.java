package com.telvator.bfglib;

import android.content.Context;
import android.widget.RelativeLayout;

public class bfgpromoRoundedRectLayout extends RelativeLayout
{
    public bfgpromoRoundedRectLayout(Context context, int upColor, int downColor, boolean rounded, float cornerRadius)
    {
        super(context);
        throw new UnsupportedOperationException("issue 5");
    }
}
