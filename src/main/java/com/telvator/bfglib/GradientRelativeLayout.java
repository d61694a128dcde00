package com.telvator.bfglib;

import android.content.Context;
import android.widget.RelativeLayout;

public class GradientRelativeLayout extends RelativeLayout
{
    public GradientRelativeLayout(Context context)
    {
        super(context);
        throw new UnsupportedOperationException("issue 5");
    }
}
