/*
 * Gives the layout a StateListDrawable background of two flat GradientDrawable rectangles, picked
 * by pressed state.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.RelativeLayout;

/**
 * Layout on a rectangle of upColor, downColor while pressed, with rounded corners when asked.
 */
public class bfgpromoRoundedRectLayout extends RelativeLayout
{
    public bfgpromoRoundedRectLayout(Context context, int upColor, int downColor, boolean rounded, float cornerRadius)
    {
        super(context);
        StateListDrawable states = new StateListDrawable();
        // Pressed is added first because the empty state set below matches every state. With
        // rounded false, both rectangles use radius 0.
        states.addState(new int[] { android.R.attr.state_pressed }, rect(downColor, rounded ? cornerRadius : 0));
        states.addState(new int[0], rect(upColor, rounded ? cornerRadius : 0));
        setBackgroundDrawable(states);
    }

    private static GradientDrawable rect(int color, float radius)
    {
        GradientDrawable rect = new GradientDrawable();
        rect.setColor(color);
        rect.setCornerRadius(radius);
        return rect;
    }
}
