package com.telvator.bfglib;

import android.app.Activity;

public class bfgRating
{
    public static void initialize()
    {
    }

    public static void destroy()
    {
    }

    public static void immediateTrigger(Activity activity)
    {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void mainMenuRateApp()
    {
        throw new UnsupportedOperationException("issue 7");
    }
}
