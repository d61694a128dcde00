package com.telvator.bfglib;

import android.content.Context;
import android.widget.ImageButton;

public class bfgpromodashboardCloseButton extends ImageButton
{
    public bfgpromodashboardCloseButton(Context context, ZipLoaderVM resourcesZipFile)
    {
        super(context);
        throw new UnsupportedOperationException("issue 5");
    }

    public void getDimensions(int[] dimensions)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void positionButton(int top, int right)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
