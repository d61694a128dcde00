package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * Close button of the windowed dashboard (btn_close.png, btn_close_down.png while pressed), placed
 * over the top right corner of the window frame.
 */
public class bfgpromodashboardCloseButton extends ImageButton
{
    /**
     * Zero when btn_close.png cannot be loaded, so getDimensions then reports 0 by 0.
     */
    private int mWidth, mHeight;

    public bfgpromodashboardCloseButton(Context context, ZipLoaderVM resourcesZipFile)
    {
        super(context);
        Bitmap up = bfgUtils.loadImageFromZipFile(resourcesZipFile, "btn_close.png");
        Bitmap down = bfgUtils.loadImageFromZipFile(resourcesZipFile, "btn_close_down.png");
        if (up != null)
        {
            StateListDrawable states = new StateListDrawable();
            // The pressed state goes in first: StateListDrawable takes the first state that
            // matches, and the empty set below matches every state.
            if (down != null)
                states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), down));
            states.addState(new int[0], new BitmapDrawable(getResources(), up));
            setImageDrawable(states);
            mWidth = states.getIntrinsicWidth();
            mHeight = states.getIntrinsicHeight();
        }
        // No default frame or padding, so the wrap-content size equals the image size that
        // getDimensions reports.
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    /** dimensions[0] = width, dimensions[1] = height. */
    public void getDimensions(int[] dimensions)
    {
        dimensions[0] = mWidth;
        dimensions[1] = mHeight;
    }

    /** Puts the button's top right corner on the frame corner that lies top down and right in from the parent's. */
    public void positionButton(int top, int right)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.setMargins(0, top, right, 0);
        setLayoutParams(params);
    }
}
