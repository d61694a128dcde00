package com.telvator.bfglib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

public class bfgpromoRoundedRectLayout extends RelativeLayout
{
    public bfgpromoRoundedRectLayout(Context context, int upColor, int downColor, boolean rounded, float cornerRadius)
    {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(upColor);
        background.setCornerRadius(rounded ? cornerRadius : 0);
        setBackgroundDrawable(background);
    }
}
