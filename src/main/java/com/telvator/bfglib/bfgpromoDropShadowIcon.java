package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageButton;

import java.util.Hashtable;

public class bfgpromoDropShadowIcon extends ImageButton
{
    public bfgpromoDropShadowIcon(Context context)
    {
        super(context);
    }

    public bfgpromoDropShadowIcon initializeWithData(Hashtable<String,Object> data)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getTitle()
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getIdentifier()
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getUrl()
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setImageBitmap(Bitmap up, Bitmap down, int width, int height)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setDimensions(int width, int height)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setDimensions(int width, int height, float cornerRadius)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setDropShadowParams(int dx, int dy, int radius, int color)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void resizeBitmap(int width, int height)
    {
        setAdjustViewBounds(true);
        setMaxWidth(width);
        setMaxHeight(height);
    }
}
