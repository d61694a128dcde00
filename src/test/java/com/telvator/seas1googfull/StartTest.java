/*
 * Checks what launching and resuming post to the promo dashboard observers, and how
 * dashboard_active and the run count gate the dashboard. It also covers the spinner overlay shown
 * and hidden through NativeBridge, build and store facts, and the titles, messages and negative
 * button of billing dialogs 1 to 3.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private final GameHost host = new GameHost();

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    @Test
    public void coldStartThenWarmStartAfterPauseAndResume() throws Exception
    {
        host.launch(() -> {
            host.observe("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED");
        });
        // A cold start posts only CONTINUE.
        assertEquals(List.of("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE"), host.notifications);
        NSNotificationCenter.defaultCenter().removeObserver(host, NSNotificationCenter.BFG_NOTIFICATION_APP_STOP, null); // observed by none
        host.leaveAndReturn();
        // After leaving and returning, RESUMED is posted as well.
        assertTrue(host.notifications.toString(), host.notifications.contains("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED"));
    }

    @Test
    public void dashboardWaitsWhileInactiveAndForItsRunCount() throws Exception
    {
        host.launch(() -> {
            bfgSettings.set("server_url", GameHost.server.url() + "/down"); // no startup reply changes these
            bfgSettings.set("dashboard_display_type", "free");
            bfgSettings.set("dashboard_active", 0);
            host.observe("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED");
        });
        // With the dashboard inactive, launch still posts CONTINUE alone.
        assertEquals(List.of("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE"), host.notifications);
        bfgSettings.set("dashboard_active", 1);
        bfgSettings.set("dashboard_show_after_this_many_runs", 1);
        bfgSettings.set("dashboard_timeout", -1);
        host.leaveAndReturn();
        // The first return counts the run setting down from 1 to 0 and posts RESUMED.
        assertEquals(0, bfgSettings.getInteger("dashboard_show_after_this_many_runs", -1));
        assertEquals(List.of("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED"), host.notifications);
        host.leaveAndReturn();
        // The second return puts the dashboard activity on top and posts no further notification.
        assertEquals("bfgpromodashboardViewController", host.top().getClass().getSimpleName());
        assertEquals(2, host.notifications.size());
    }

    @Test
    public void indicatorShowsAndHides() throws Exception
    {
        NativeBridge bridge = new NativeBridge(host.launch());
        bridge.ShowIndicatorView();
        // The wait needs the static MainActivity.rl both set and attached to a parent; its first
        // child must be a ProgressBar.
        host.waitFor("the spinner overlay", () -> MainActivity.rl != null && MainActivity.rl.getParent() != null);
        assertTrue(MainActivity.rl.getChildAt(0) instanceof ProgressBar);
        assertEquals(View.VISIBLE, MainActivity.rl.getVisibility());
        bridge.HideIndicatorView();
        // Hiding is checked as INVISIBLE, so GONE would not satisfy this wait.
        host.waitFor("the overlay to hide", () -> MainActivity.rl.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void buildAndStoreFacts() throws Exception
    {
        NativeBridge bridge = new NativeBridge(host.launch());
        assertEquals("1.0", bridge.GetBuildVersion());
        assertEquals("GooglePlay", bridge.getNameStore());
        assertFalse(bridge.AppAlreadyRated());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void billingDialogsShowTheirStringsAndLearnMoreOpensHelp() throws Exception
    {
        MainActivity main = host.launch();
        String[][] expected = {
            {"Cannot connect", "The store cannot be reached. Check your connection and try again."},
            {"Billing not supported", "In-app purchases are not supported on this device."},
            {"Validation failed", "In-app purchases are not supported on this device."}};
        // Dialog ids 1 to 3 index expected through id - 1.
        for (int id = 1; id <= 3; id++)
        {
            main.showDialog(id);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(expected[id - 1][0], shadowOf(dialog).getTitle().toString());
            assertEquals(expected[id - 1][1], shadowOf(dialog).getMessage().toString());
            // The negative button opens the store's help page as an outside VIEW intent.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.idle();
            assertTrue(host.events.toString(), host.events.contains("outside activity android.intent.action.VIEW http://support.google.com/googleplay/bin/answer.py?hl=en&answer=1050566&region=us"));
            host.events.clear();
            // removeDialog drops the activity's managed dialog, so the next showDialog creates a
            // new one and getLatestAlertDialog returns that one.
            dialog.dismiss();
            main.removeDialog(id);
        }
    }
}
