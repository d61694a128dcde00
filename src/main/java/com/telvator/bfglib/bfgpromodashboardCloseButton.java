package com.telvator.bfglib;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class bfgpromodashboardCloseButton extends ImageButton
{
    public bfgpromodashboardCloseButton(Context context, ZipLoaderVM resourcesZipFile)
    {
        super(context);
        setImageBitmap(bfgUtils.loadImageFromZipFile(resourcesZipFile, "close.png"));
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    public void getDimensions(int[] dimensions)
    {
        dimensions[0] = getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
        dimensions[1] = getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
    }

    /** Places the button top pixels down and right pixels in from its anchor's top right corner. */
    public void positionButton(int top, int right)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
        params.setMargins(0, top, right, 0);
        setLayoutParams(params);
    }
}
