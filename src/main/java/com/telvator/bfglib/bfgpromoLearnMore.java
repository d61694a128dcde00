/*
 * Builds a bold, coloured label with the localized learn-more text, sized by screen resolution
 * type.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * "Learn more" label of the weekly deal panel; the panel itself takes the tap.
 */
public class bfgpromoLearnMore extends RelativeLayout
{
    /**
     * Indexed by resType from getScreenResolutionType, 0 to 3; sizes are raw pixels, not scaled by
     * density, and a resType outside that range throws.
     */
    private static final int[] kTextSizes = { 14, 16, 18, 18 };

    public bfgpromoLearnMore(Context context)
    {
        super(context);
    }

    public void setup(ZipLoaderVM resourcesZipFile, int resType)
    {
        TextView label = new TextView(getContext());
        label.setText(bfgStrings.stringFromKey("bfgpromodashboard/learnmore"));
        label.setTextColor(0xFF003399);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, kTextSizes[resType]);
        addView(label);
    }
}
