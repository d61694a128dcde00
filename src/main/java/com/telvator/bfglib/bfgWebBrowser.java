package com.telvator.bfglib;

import android.app.Activity;

public class bfgWebBrowser extends Activity
{
    public static void initWithStartPage(String startPage, ZipLoaderVM resourcesZipFile)
    {
        throw new UnsupportedOperationException("issue 6");
    }

    public static void destroy()
    {
    }
}
