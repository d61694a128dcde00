package com.telvator.bfglib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

/**
 * The dashboard's background when no background image loads: a top-to-bottom blue gradient.
 */
public class GradientRelativeLayout extends RelativeLayout
{
    public GradientRelativeLayout(Context context)
    {
        super(context);
        // Colors run from top to bottom. A background set on the view later replaces this
        // gradient.
        setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF3A6FB0, 0xFF0B2A55 }));
    }
}
