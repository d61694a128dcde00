/*
 * Shows one server-configured prompt at a time as an Android alert and remembers which prompts
 * were acted on. When settings announce new data, dataUpdated picks the first entry of the
 * "prompts" list not yet handled at its current modified time, then posts displayAlert through
 * bfgManager. displayAlert builds the dialog on the top activity, or waits until the branding
 * sequence finishes. A button press or a dismissal reaches alertView, which reports the choice,
 * follows any link and writes the prompt's modified time into the shown-records table kept on the
 * pasteboard. While m_alertView is non-null a dialog is pending, and no other prompt is selected.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/*
 * In-game Notification
 */

public class bfgNotificationUI implements DialogInterface.OnDismissListener
{
    // --------------------------------------------------------------------------------------------

    public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
    /**
     * CLOSED is posted at the end of alertView, after the choice has been stored; OPENED is posted
     * just before the dialog is shown.
     */
    public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";

    /**
     * Pasteboard item holding shown records: a table keyed by messageId whose values map an app
     * identifier, or the show-once key, to the modified time that was acted on.
     */
    private static final String z_NotificationsShown = "notificationsshown.pb";
    private static final String z_NotificationsModifedTime = "modifiedDateTime";
    private static final String z_NotificationsShowOnce = "showOncePerUser";
    private static final String z_NotificationsMessageID = "messageId";
    /**
     * Prompt chosen by dataUpdated; alertView still reads it after the dialog closes, and it is
     * cleared when no activity can host the dialog or a new selection starts.
     */
    Hashtable<String, Object> m_alertData;
    /**
     * Non-null only while a dialog built by displayAlert is pending; dataUpdated does nothing
     * while it is set, and alertView clears it.
     */
    AlertDialog m_alertView;
    Runnable m_displayAlertRunner;


    // --------------------------------------------------------------------------------------------

    private static bfgNotificationUI z_sharedInstance = null;

    /**
     * Returns null until initialize has run, and again after destroy.
     */
    public static bfgNotificationUI sharedInstance()
    {
        return z_sharedInstance;
    }

    public static void initialize()
    {
        if (z_sharedInstance == null)
            z_sharedInstance = new bfgNotificationUI();
    }

    /**
     * Unregisters the instance from every notification and drops its references, so a later
     * initialize starts fresh.
     */
    public static void destroy()
    {
        if (z_sharedInstance != null)
        {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance.m_alertData = null;
            z_sharedInstance.m_alertView = null;
            z_sharedInstance.m_displayAlertRunner = null;
            z_sharedInstance = null;
        }
    }

    /**
     * Chooses the key a shown record is stored under: the show-once key when showOncePerUser is
     * set, otherwise the app identifier, so without that flag each app identifier tracks its own
     * date.
     */
    private String getBundleKey(boolean bShowOnce)
    {
        if (bShowOnce)
            return z_NotificationsShowOnce;
        return bfgUtils.getAppIdentifier();
    }

    // --------------------------------------------------------------------------------------------

    public bfgNotificationUI()
    {
        // Registers dataUpdated as the handler for the startup-settings update notification.
        NSNotificationCenter.defaultCenter().addObserver(this,  "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

        m_displayAlertRunner = new Runnable()
        {
            public void run() { displayAlert();
            }
        };
    }

    // Notification from bfgSettings that new data is available
    public void dataUpdated(NSNotification notification)
    {
        // Skips the whole pass while a dialog is pending, so an update never replaces a prompt
        // already on screen.
        if (m_alertView == null)
        {
            m_alertData = null;

            Vector<Hashtable<String, Object>> notifications = (Vector) bfgSettings.get("prompts");
            if (notifications != null)
            {
                Hashtable<String, Object> notificationsShown = bfgUtils.getPasteboardItem(z_NotificationsShown);
                Log.d("bfgNotificationUI", "notificationsshown.pb pasteboard = " + notificationsShown);

                // Takes the first prompt in list order that has no shown record, no date under
                // this key, an unparsable date, or a shown date older than its modified time; at
                // most one prompt is selected per update.
                for (int i = 0; i < notifications.size(); i++)
                {
                    Hashtable<String, Object> alertData = notifications.elementAt(i);

                    Object notificationMsgId = alertData.get(z_NotificationsMessageID);
                    // Shown records are looked up by the string form of messageId.
                    Hashtable<String, Object> theNotificationShown = (Hashtable) notificationsShown.get(notificationMsgId.toString());
                    if (theNotificationShown != null)
                    {
                        boolean showOnce = bfgUtils.readBooleanFromDictionary(alertData, z_NotificationsShowOnce, false);
                        String  shownDateString = (String)theNotificationShown.get(getBundleKey(showOnce));
                        if (shownDateString != null)
                        {
                            try
                            {
                                DateFormat dateFormatter = bfgUtils.sharedInstance().getDateFormatterCurrentZone();

                                Date shownDate = dateFormatter.parse(shownDateString);
                                // Example: a shown date and a modifiedDateTime that parse to the
                                // same instant compare equal, so the prompt is skipped; a later
                                // modifiedDateTime makes it eligible again. Both strings go
                                // through the same current-zone formatter.
                                Date newDate = dateFormatter.parse((String) (alertData.get(z_NotificationsModifedTime)));

                                // Already shown this version of the notification, so skip it.
                                if (shownDate.compareTo(newDate) >= 0)
                                    continue;
                            }
                            catch (Exception e)
                            {
                                // A parse failure is only logged; control falls through and this
                                // prompt is selected.
                                Log.d("bfgNotificationUI", "Exception occurred parsing notification dates");
                            }
                        }
                    }
                    m_alertData = alertData;
                    break;
                }

                // Display runs later via bfgManager.post, not inside this notification callback.
                if (m_alertData != null)
                    bfgManager.post(m_displayAlertRunner);
            }
        }
    }

    /**
     * Runs once the branding sequence ends: after a 500 ms delay it unregisters from that
     * notification and reruns selection with a null notification, which dataUpdated never reads.
     */
    public void _handleBrandingSequenceComplete(NSNotification notification)
    {
        final bfgNotificationUI ui = this;
        bfgManager.postDelayed(new Runnable() { public void run() { NSNotificationCenter.defaultCenter().removeObserver(ui, "BFGBRANDING_NOTIFICATION_COMPLETED", null); dataUpdated(null); } }, 500);
    }

    /**
     * Needs m_alertData set by dataUpdated. With no top activity, or one that is finishing, the
     * prompt is dropped until the next settings update; while the branding screen is on top it is
     * dropped and selection repeats when branding completes.
     */
    public void displayAlert()
    {
        if (m_alertData != null)
        {
            Activity topViewController = bfgManager.sharedInstance().getTopMostViewController();
            if (topViewController == null)
                m_alertData = null;
            else if (topViewController instanceof bfgBrandingViewController)
            {
                m_alertData = null;
                NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            }
            else if (topViewController.isFinishing())
                m_alertData = null;
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(topViewController);

                String strTitle = (String) m_alertData.get("title");
                String strMessage = (String) m_alertData.get("message");
                String strCancel = (String) m_alertData.get("cancelButtonTitle");

                if (strTitle != null)
                    builder.setTitle(strTitle);

                if (strMessage != null)
                    builder.setMessage(strMessage);

                // The negative button always reports index 0, the same path a plain dismissal
                // takes in onDismiss.
                if (strCancel != null)
                {
                    builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener()
                                                        {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                alertView(dialog, 0);
                                                            }
                                                        }
                    );
                }

                // otherButtonTitle maps a button label to its link data; only one entry becomes a
                // button.
                Hashtable<String, Object> otherButtonTitle = (Hashtable) m_alertData.get("otherButtonTitle");
                if (otherButtonTitle != null)
                {
                    Set<String> setKeys = otherButtonTitle.keySet();

                    if (setKeys.size() > 0)
                    {
                        // The label is the first key in the table's iteration order; alertView
                        // reads the link data through the same key order, so label and link match.
                        builder.setPositiveButton(setKeys.toArray()[0].toString(),
                                                  new DialogInterface.OnClickListener()
                                                  {
                                                      public void onClick(DialogInterface dialog, int which) {
                                                          // Android passes BUTTON_POSITIVE, which is -1, so
                                                          // this press lands in the default branch of
                                                          // alertView.
                                                          alertView(dialog, which);
                                                      }
                                                  }
                        );
                    }
                }

                m_alertView = builder.create();
                m_alertView.setOwnerActivity(topViewController);
                // With this object as dismiss listener, a close by back key or outside touch
                // reaches onDismiss.
                m_alertView.setOnDismissListener(this);

                // Reports the display with the prompt's messageId, which must be present in the
                // prompt.
                bfgReporting.sharedInstance().logData(26, m_alertData.get("messageId").toString());

                // Post notification for any interested handlers
                NSNotification notification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0L);

                m_alertView.show();
            }
        }
    }

    /**
     * Handles the outcome: index 0 means decline or dismissal, any other index means the positive
     * button. Either way it reports the choice, then stores the prompt's modified time in its
     * shown record so dataUpdated skips this version later, and finally posts the CLOSED
     * notification.
     */
    private void alertView(DialogInterface alertView, int buttonIndex)
    {
        switch (buttonIndex)
        {
            case 0:
            {
                Hashtable<String, String> dictionary = new Hashtable<String, String>();
                dictionary.put("button", "no");
                bfgReporting.sharedInstance().logEvent("notification_shown", dictionary);
                bfgReporting.sharedInstance().logData(27, "cancel");
                break;
            }
            default:
            {
                Hashtable<String, Object> buttonData = (Hashtable) m_alertData.get("otherButtonTitle");
                Set<String> keySet = buttonData.keySet();
                Iterator iterator = keySet.iterator();

                String strLink = null;
                String strLinkType = null;
                if (iterator.hasNext())
                {
                    String buttonDataName = (String) iterator.next();
                    Hashtable<String, Object> linkData = (Hashtable) buttonData.get(buttonDataName);
                    if (linkData != null)
                    {
                        strLink = (String) linkData.get("link");
                        strLinkType = (String) linkData.get("linkType");
                    }
                }

                if (strLink != null)
                {
                    // An "internal" link type, in any letter case, opens the in-app browser; any
                    // other type sets the session-end event and leaves for the URL.
                    if (strLinkType.compareToIgnoreCase("internal") == 0)
                    {
                        // Show Modal Web View
                        bfgManager.sharedInstance().showWebBrowser(strLink);
                    }
                    else    // external link
                    {
                        bfgManager.sharedInstance().setSessionEndEvent("notification");

                        bfgManager.sharedInstance().navigateToURL(strLink, true);
                    }
                }

                Hashtable<String, String> dictionary = new Hashtable<String, String>();
                dictionary.put("button", "yes");
                bfgReporting.sharedInstance().logEvent("notification_shown", dictionary);
                bfgReporting.sharedInstance().logData(27, "yes");
                break;
            }
        }
        // Cleared right after the choice is reported, so the onDismiss that follows a button click
        // sees null and records no second cancel, and dataUpdated may select again.
        m_alertView = null;

        // See if this notification is in our array of things we have shown.
        Hashtable<String, Object> notificationsShown = bfgUtils.getPasteboardItem(z_NotificationsShown);
        Object notificationMsgId = m_alertData.get(z_NotificationsMessageID);
        Object pasteboardItem = notificationsShown.get(notificationMsgId.toString());
        Hashtable<String, Object> theNotificationShown = null;
        if (pasteboardItem != null && pasteboardItem instanceof Hashtable)
        {
           Hashtable<String, Object> tableTemp = (Hashtable)(pasteboardItem);
           // The existing record is copied so dates stored under other keys survive; only this key
           // is overwritten.
           theNotificationShown = (Hashtable)tableTemp.clone();
        }
        else
        {
            theNotificationShown = new Hashtable<String, Object>();
        }

        // Set the date of this notification acted on in the shown record for this notification.
        boolean showOnce = bfgUtils.readBooleanFromDictionary(m_alertData, z_NotificationsShowOnce, false);
        Object modifiedTime = m_alertData.get(z_NotificationsModifedTime);
        // Stores the raw modifiedDateTime string, the same value dataUpdated later parses and
        // compares.
        theNotificationShown.put(getBundleKey(showOnce), modifiedTime);

        // Put the record into the array of shown notifications and write it to the pasteboard.
        notificationsShown.remove(notificationMsgId.toString());
        // The record is re-keyed by messageId read as an int, 0 if unreadable, after removing the
        // string-keyed entry; for an integer messageId both keys are the same string.
        notificationsShown.put(Integer.toString(bfgUtils.readIntFromDictionary(m_alertData, z_NotificationsMessageID, 0)), theNotificationShown);
        bfgUtils.setPasteboardItem(z_NotificationsShown, notificationsShown);
        Log.d("bfgNotificationUI", "notificationsshown.pb pasteboard saved = " + notificationsShown);

        // Post notification for any interested handlers
        NSNotification notification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
    }

    /**
     * A dismissal that did not come through alertView counts as a cancel; the identity check
     * ignores other dialogs and dismissals after alertView has already cleared m_alertView.
     */
    public void onDismiss(DialogInterface dialog)
    {
        if (m_alertView != null && m_alertView == dialog)
        {
            alertView(dialog, 0);
        }
    }
}
