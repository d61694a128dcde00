package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;

import java.util.Vector;

/**
 * Registry of the library's windows for a view-hierarchy inspector: one per process, holding the
 * windows added and the one in focus.
 */
public class ViewServer
{
    private static ViewServer z_sharedInstance;

    private final Vector<Activity> mWindows = new Vector<Activity>();
    private Activity mFocusedWindow;

    /**
     * Synchronized so that threads calling first at the same time share one instance.
     */
    public static synchronized ViewServer get(Context context)
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new ViewServer();
        }
        return z_sharedInstance;
    }

    public void addWindow(Activity activity)
    {
        mWindows.add(activity);
    }

    /**
     * Clears the focus as well when the focused window is removed, so a removed window never stays
     * focused.
     */
    public void removeWindow(Activity activity)
    {
        mWindows.remove(activity);
        if (mFocusedWindow == activity)
        {
            mFocusedWindow = null;
        }
    }

    public void setFocusedWindow(Activity activity)
    {
        mFocusedWindow = activity;
    }
}
