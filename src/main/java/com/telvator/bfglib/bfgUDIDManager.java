/*
 * Creates a random UUID the first time updateBFGUDID runs and stores it in bfgSettings; later
 * calls keep that id, and every call posts the update notification, even when nothing changed.
 */
package com.telvator.bfglib;

import java.util.UUID;

/**
 * Keeps the device id in the setting "bfgudid" and posts BFUDID_NOTIFICATION_UPDATED whenever it
 * is refreshed.
 */
public class bfgUDIDManager
{
    public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";

    private static bfgUDIDManager z_sharedInstance = null;

    public static bfgUDIDManager sharedInstance()
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgUDIDManager();
        }
        return z_sharedInstance;
    }

    public static void destroy()
    {
        // The next sharedInstance call builds a fresh instance.
        z_sharedInstance = null;
    }

    public void updateBFGUDID()
    {
        if (bfgSettings.getString("bfgudid", null) == null)
        {
            bfgSettings.set("bfgudid", UUID.randomUUID().toString());
            // Written at once so the new id outlives the process.
            bfgSettings.write();
        }
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, null), 0);
    }
}
