package com.telvator.bfglib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

public class GradientRelativeLayout extends RelativeLayout
{
    public GradientRelativeLayout(Context context)
    {
        super(context);
        setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF4A8AD8, 0xFF0E2F66 }));
    }
}
