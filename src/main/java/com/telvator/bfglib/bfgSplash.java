/*
 * Handles two user actions. The newsletter path builds an address dialog on the UI thread and
 * checks the typed address in the positive button. It then posts the address with the MID setting
 * to the server; the connection listener collects the reply, and subscribed parses it, records
 * success in settings and shows a toast either way. Tell a friend logs the tap and hands a
 * prefilled e-mail to the system chooser.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Hashtable;

/**
 * Newsletter sign-up (an e-mail address posted to the server) and tell a friend (an e-mail share).
 */
public class bfgSplash
{
    private static final String NEWSLETTER_URL = "VAR_SERVER/3/newsletter.php?bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&platform=android&app_store=VAR_APP_STORE&language=VAR_LANGUAGE";

    /** May be called from the game's thread; the dialog is built on the UI thread. */
    public static void displayNewsletter(final Activity activity)
    {
        // Runs at once when already on the UI thread, otherwise posts to it.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final EditText address = new EditText(activity);
                // The e-mail variation gets an address keyboard but does not check the text.
                address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                address.setHint(bfgStrings.stringFromKey("bfgpromodashboard/newsletter_hint"));
                // Cancel keeps its default behaviour of dismissing the dialog; the positive
                // button's null listener is replaced after show.
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(bfgStrings.stringFromKey("bfgpromodashboard/newsletter_title"))
                    .setMessage(bfgStrings.stringFromKey("bfgpromodashboard/newsletter_message"))
                    .setView(address)
                    .setPositiveButton(bfgStrings.stringFromKey("bfgpromodashboard/newsletter_signup"), null)
                    .setNegativeButton(bfgStrings.stringFromKey("bfgpromodashboard/cancel"), null)
                    .create();
                dialog.show();
                // Set after show so that an empty address keeps the dialog open.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Trimmed, so an address of only spaces counts as empty and shows the
                        // field error.
                        String email = address.getText().toString().trim();
                        if (email.length() == 0)
                        {
                            address.setError(bfgStrings.stringFromKey("bfgpromodashboard/newsletter_empty"));
                            return;
                        }
                        // Dismissed before the request, so the dialog is gone whatever the server
                        // answers.
                        dialog.dismiss();
                        subscribe(activity, email);
                    }
                });
            }
        });
    }

    private static void subscribe(final Activity activity, String email)
    {
        bfgURLConnection connection = new bfgURLConnection(bfgUtils.replaceURLKeywords(NEWSLETTER_URL), new bfgURLConnectionListener()
        {
            // Reply bytes from the data callback, kept for connectionDidFinishLoading; null if no
            // data arrived, which subscribed treats as failure.
            private byte[] mData;

            public void connection(bfgURLConnectionInterface connection, int responseCode)
            {
            }

            public void connection(bfgURLConnectionInterface connection, byte[] data)
            {
                mData = data;
            }

            public void connection(bfgURLConnectionInterface connection, String error)
            {
                // A connection error takes the same failure path as an unreadable reply.
                subscribed(activity, null);
            }

            public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
            {
                subscribed(activity, mData);
            }
        });
        // Form body: email=<address>&MID=<MID setting>.
        connection.setHTTPBody("email=" + email + "&MID=" + bfgSettings.getString("MID", ""));
        connection.start();
    }

    /** The server answers {"status": "OK"} when the address is taken. */
    private static void subscribed(Activity activity, byte[] data)
    {
        // Decoded with the platform's default charset; a reply that is not JSON gives null and
        // counts as failure.
        Hashtable<String,Object> reply = data == null ? null : bfgSettings.readFromJSON(new String(data), null);
        // Only the exact string "OK" counts; a missing status, or "ok", is a failure.
        boolean ok = reply != null && "OK".equals(reply.get("status"));
        if (ok)
        {
            // Stored as the string "true" and saved at once, for getNewsletterSent to read.
            bfgSettings.set("newsletter_subscribed", "true");
            bfgSettings.write();
        }
        Toast.makeText(activity, bfgStrings.stringFromKey(ok ? "bfgpromodashboard/newsletter_thanks" : "bfgpromodashboard/newsletter_failed"), Toast.LENGTH_LONG).show();
    }

    public static void displayTellFriend(Activity activity)
    {
        // Logged before the chooser opens, so a share the user cancels still counts.
        bfgGameReporting.sharedInstance().logTellAFriendTapped();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 limits the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, bfgStrings.stringFromKey("bfgpromodashboard/tellfriend_subject"));
        intent.putExtra(Intent.EXTRA_TEXT, bfgUtils.replaceURLKeywords(bfgStrings.stringFromKey("bfgpromodashboard/tellfriend_message")));
        activity.startActivity(Intent.createChooser(intent, bfgStrings.stringFromKey("bfgpromodashboard/tellfriend_title")));
    }

    /** True once subscribed here or as the startup reply says. */
    public static boolean getNewsletterSent()
    {
        return bfgUtils.stringToBoolean(bfgSettings.getString("newsletter_subscribed", null), false);
    }
}
