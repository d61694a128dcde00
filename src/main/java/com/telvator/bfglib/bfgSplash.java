package com.telvator.bfglib;

import android.app.Activity;

public class bfgSplash
{
    public static void displayNewsletter(Activity activity)
    {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void displayTellFriend(Activity activity)
    {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean getNewsletterSent()
    {
        throw new UnsupportedOperationException("issue 7");
    }
}
