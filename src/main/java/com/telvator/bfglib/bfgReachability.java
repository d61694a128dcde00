/*
 * Reports the device's current network state as a small integer, asking the ConnectivityManager
 * afresh on every call.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Status 0: not reachable, 1: reachable through Wi-Fi, 2: reachable through another network.
 */
public class bfgReachability
{
    private Context mContext;

    public static bfgReachability reachabilityForInternetConnection()
    {
        bfgReachability self = new bfgReachability();
        self.mContext = bfgManager.getBaseContext();
        return self;
    }

    public int currentReachabilityStatus()
    {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network; that case counts as
        // unreachable, as does a network that is still connecting.
        if (info == null || !info.isConnected())
        {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
