package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The "rate this app" prompt. Rating opens the "rating_url" setting; the answer is kept in
 * kbfgRatingRatedCurrentVersion or kbfgRatingDeclinedToRate, and closing the alert posts
 * BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED.
 */
public class bfgRating
{
    /**
     * The prompt keeps no state, so initialize and destroy do nothing.
     */
    public static void initialize()
    {
    }

    public static void destroy()
    {
    }

    /** Shows the alert now: rate, later (nothing stored) or no thanks. */
    public static void immediateTrigger(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(bfgStrings.stringFromKey("bfgpromodashboard/rating_title"));
        builder.setMessage(bfgStrings.stringFromKey("bfgpromodashboard/rating_message"));
        builder.setPositiveButton(bfgStrings.stringFromKey("bfgpromodashboard/rating_rate"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Rating stores kbfgRatingRatedCurrentVersion before the page opens.
                mainMenuRateApp();
            }
        });
        // A null listener only closes the alert, and no setting changes.
        builder.setNeutralButton(bfgStrings.stringFromKey("bfgpromodashboard/rating_later"), null);
        builder.setNegativeButton(bfgStrings.stringFromKey("bfgpromodashboard/rating_no"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Written at once, so the refusal is kept even if the process ends.
                bfgSettings.set("kbfgRatingDeclinedToRate", true);
                bfgSettings.write();
            }
        });
        // Every way of closing it, the back key included, reaches the dismiss listener.
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                // Posted for every choice, so a listener cannot infer from it that the user rated.
                NSNotification notification = NSNotification.notificationWithName("BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
            }
        });
        alert.show();
    }

    /** Goes straight to the rating page and counts the current version as rated. */
    public static void mainMenuRateApp()
    {
        bfgSettings.set("kbfgRatingRatedCurrentVersion", true);
        bfgSettings.write();
        // A missing rating_url passes null to navigateToURL.
        bfgManager.sharedInstance().navigateToURL(bfgSettings.getString("rating_url", null), false);
    }
}
