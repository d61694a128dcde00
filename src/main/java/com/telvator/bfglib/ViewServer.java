package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;

import java.util.Vector;

/**
 * Registry of the library's windows for view debugging: the windows shown and the focused one.
 */
public class ViewServer
{
    private static ViewServer sServer;
    private final Vector<Activity> mWindows = new Vector<Activity>();
    private Activity mFocusedWindow;

    public static ViewServer get(Context context)
    {
        if (sServer == null)
            sServer = new ViewServer();
        return sServer;
    }

    public void addWindow(Activity activity)
    {
        mWindows.add(activity);
    }

    public void removeWindow(Activity activity)
    {
        mWindows.remove(activity);
        if (mFocusedWindow == activity)
            mFocusedWindow = null;
    }

    public void setFocusedWindow(Activity activity)
    {
        mFocusedWindow = activity;
    }
}
