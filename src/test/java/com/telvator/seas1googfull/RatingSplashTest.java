/*
 * Drives the rating prompt, the newsletter prompt and the tell-a-friend share through NativeBridge
 * on a launched MainActivity. Each test presses dialog buttons, then checks bfgSettings, activity
 * starts in host.events, posts to the server, and how often "_ReturnToGameplay" appears in
 * host.output(). show launches the game on its first use in a test and wraps it in bridge. Tests
 * that need a particular activity create bridge themselves, and show then keeps it.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingSplashTest
{
    /**
     * The event text recorded for the VIEW intent that opens this game's store page.
     */
    private static final String RATING_PAGE = "outside activity android.intent.action.VIEW market://details?id=com.telvator.seas1googfull";
    private final GameHost host = new GameHost();
    private NativeBridge bridge;

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    private AlertDialog show(Runnable call) throws Exception
    {
        if (bridge == null)
            bridge = new NativeBridge(host.launch());
        // The earlier dialog is kept so the wait needs a different dialog that is also showing,
        // not one left over from before.
        Dialog before = ShadowDialog.getLatestDialog();
        call.run();
        host.waitFor("dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        host.idle();
    }

    private int count(String text)
    {
        // split takes a regex and, with limit -1, keeps trailing empty parts, so n matches give n
        // + 1 parts; for example, "x_ReturnToGameplay_ReturnToGameplay" splits into three parts,
        // counting 2.
        return host.output().split(text, -1).length - 1;
    }

    @Test
    public void rateItRatesAndReturnsToGameplayASecondAfterClosing() throws Exception
    {
        AlertDialog alert = show(() -> bridge.bRateIt());
        assertFalse(bridge.AppAlreadyRated());
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.events.contains(RATING_PAGE));
        assertTrue(bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false));
        assertTrue(bridge.AppAlreadyRated());
        // Nothing is written right after the press; after host.pass(1000) it appears exactly once.
        assertEquals(0, count("_ReturnToGameplay"));
        host.pass(1000);
        assertEquals(1, count("_ReturnToGameplay"));
    }

    @Test
    public void rateItAfterTurningTheDeviceStillReturnsToGameplay() throws Exception
    {
        MainActivity main = host.launch();
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape change is applied to the first stack entry, and the same MainActivity must
        // stay on top.
        host.stack.get(0).configurationChange();
        assertSame(main, host.top());
        bridge = new NativeBridge(main);
        press(show(() -> bridge.bRateIt()), DialogInterface.BUTTON_NEUTRAL);
        host.pass(1000);
        assertEquals(1, count("_ReturnToGameplay"));
    }

    /** Android may destroy the activity and create a new one; the new one takes over the calls. */
    @Test
    public void rateItAfterTheActivityIsRecreatedStillReturnsToGameplay() throws Exception
    {
        MainActivity first = host.launch();
        host.stack.get(0).recreate();
        // A second shown prompt marks the session of the recreated activity; the bridge is then
        // built on the new top.
        host.waitFor("the new session's prompt", () -> host.events.stream().filter("dialog shown: New from Telvator"::equals).count() == 2);
        bridge = new NativeBridge((MainActivity)host.top());
        AlertDialog alert = show(() -> bridge.bRateIt());
        assertNotSame(first, host.top());
        // The dialog is built on the new activity, not on the destroyed first one.
        assertSame(host.top(), ((ContextWrapper)alert.getContext()).getBaseContext());
        press(alert, DialogInterface.BUTTON_NEUTRAL);
        host.pass(1000);
        assertEquals(1, count("_ReturnToGameplay"));
    }

    @Test
    public void laterStoresNothingAndNoThanksStoresTheRefusal() throws Exception
    {
        press(show(() -> bridge.bRateIt()), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(bridge.AppAlreadyRated());
        // Neutral stores nothing, while negative sets kbfgRatingDeclinedToRate, which
        // AppAlreadyRated counts even though the rated flag stays false; neither press opens the
        // rating page.
        press(show(() -> bridge.bRateIt()), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(bfgSettings.getBoolean("kbfgRatingDeclinedToRate", false));
        assertFalse(bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false));
        assertTrue(bridge.AppAlreadyRated());
        assertFalse(host.events.toString(), host.events.contains(RATING_PAGE));
        host.pass(1000);
        // Each closed prompt returns to gameplay once, hence 2.
        assertEquals(2, count("_ReturnToGameplay"));
    }

    @Test
    public void rateItNowOpensTheRatingPage() throws Exception
    {
        bridge = new NativeBridge(host.launch());
        bridge.bRateItNow();
        host.waitFor("rating page", () -> host.events.contains(RATING_PAGE));
        assertTrue(bridge.AppAlreadyRated());
    }

    @Test
    public void newsletterSendsTheAddressAndRemembersTheSubscription() throws Exception
    {
        AlertDialog dialog = show(() -> bridge.biSplash());
        assertFalse(bridge.AppAlreadySubscription());
        GameHost.find(dialog.getWindow().getDecorView(), EditText.class).setText("player@example.com");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        host.waitFor("subscription", () -> bridge.AppAlreadySubscription());
        // The server receives the address form-encoded, with '@' as %40, in the newsletter post.
        assertTrue(GameHost.server.posts().toString(), GameHost.server.posts().stream().anyMatch(p -> p.startsWith("/3/newsletter.php email=player%40example.com")));
        assertTrue(host.events.contains("toast \"Thank you for signing up!\""));
    }

    @Test
    public void anEmptyAddressIsRefusedInTheDialog() throws Exception
    {
        AlertDialog dialog = show(() -> bridge.biSplash());
        EditText address = GameHost.find(dialog.getWindow().getDecorView(), EditText.class);
        // An address of spaces alone counts as empty: the dialog stays open and the field shows an
        // error.
        address.setText("  ");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals("Please enter your e-mail address.", address.getError().toString());
        // pass(200) first gives a post time to arrive, had one been sent.
        host.pass(200);
        assertFalse(GameHost.server.posts().toString(), GameHost.server.posts().stream().anyMatch(p -> p.startsWith("/3/newsletter.php")));
        assertFalse(bridge.AppAlreadySubscription());
    }

    @Test
    public void tellAFriendStartsAnEmailShareAndIsReported() throws Exception
    {
        MainActivity main = host.launch();
        new NativeBridge(main).bTellaFriend();
        // The started intent carries the share intent as EXTRA_INTENT, the way a chooser intent
        // does.
        Intent share = shadowOf(main).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("message/rfc822", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).matches("I'm playing Seasons .*id=com.telvator.seas1googfull"));
        host.leaveAndReturn();
        // The report is awaited after leaving and returning, as an event inside a reporting post.
        host.waitFor("report", () -> GameHost.server.posts().stream().anyMatch(p -> p.startsWith("/3/reporting.php") && p.contains("event=tellfriend_btn_tapped")));
    }

}
