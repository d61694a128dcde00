package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;

public class ViewServer
{
    public static ViewServer get(Context context)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void addWindow(Activity activity)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void removeWindow(Activity activity)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setFocusedWindow(Activity activity)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
