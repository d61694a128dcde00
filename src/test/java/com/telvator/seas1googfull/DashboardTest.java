/*
 * Robolectric tests of the promo dashboard and the branding splash, launched through GameHost with
 * native graphics on an 854 by 480 landscape screen unless a test overrides it. The tests find
 * views by class and id in drawing order, read the visible texts, and render the content view into
 * bitmaps written under target/, then sample pixel colours at fractions of a view's size. The deal
 * tests build weekly_specials tables with deal and specials, whose start and end times are offsets
 * from now. Several tests point server_url at a failing path so that no startup reply replaces the
 * settings they set.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvator.bfglib.AutoResizingTextView;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgIconManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgUtils;
import com.telvator.bfglib.bfgpromoDropShadowIcon;
import com.telvator.bfglib.bfgpromodashboardWeeklyDealManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-normal-land")
public class DashboardTest
{
    /**
     * One hour in milliseconds, used for the start and end offsets of deals.
     */
    private static final long HOUR = 3600000L;
    private final GameHost host = new GameHost();

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    @Test
    public void dashboardOnResumeAfterTimeoutAndMenuReachesUnity() throws Exception
    {
        host.launch();
        // With the timeout at -1, leaving the game and returning brings up the dashboard, as the
        // next assertion checks.
        bfgSettings.set("dashboard_timeout", -1);
        host.leaveAndReturn();
        Activity dash = host.top();
        assertEquals("bfgpromodashboardViewController", dash.getClass().getSimpleName());
        List<String> texts = texts(dash);
        assertTrue(texts.toString(), texts.containsAll(List.of("Seasons", "Resume", "Menu", "Deal of the week",
                "50% off", "See more games", "Seasons 2", "Harbour Tales", "Garden Quest")));
        // Some text must count days, whatever the number is.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+ days")));

        // Drawn at the configured 854 by 480 size and kept as target/dashboard.png.
        Bitmap shot = screenshot(dash, 854, 480, "target/dashboard.png");
        // Icons without an id are the game icons; index 1 picks the second of them.
        View gameB = icon(dash, View.NO_ID, 1);
        // Each check samples one pixel at the given fractions of the view's width and height. For
        // example, 0.5 and 0.1 is the horizontal middle, a tenth of the way down.
        assertColor(0xF28C28, shot, icon(dash, 8194, 0), 0.5f, 0.1f);  // title icon
        assertColor(0xFFD54F, shot, icon(dash, 8195, 0), 0.15f, 0.5f); // Play, up
        assertColor(0xBBD6FF, shot, icon(dash, 8196, 0), 0.15f, 0.5f); // Menu, up
        assertColor(0x1565C0, shot, gameB, 0.5f, 0.15f);                // second game's icon
        assertColor(0xFFF0CC, shot, dash.findViewById(4101), 0.97f, 0.5f); // deal panel
        assertColor(0xD32F2F, shot, dash.findViewById(36886), 0.08f, 0.5f); // close button

        // Tapping the deal panel and then the second game's icon each opens a market page outside
        // the app, which the host records as an outside activity with the VIEW action.
        dash.findViewById(4101).performClick();
        gameB.performClick();
        host.idle();
        assertTrue(host.events.toString(), host.events.containsAll(List.of(
                "outside activity android.intent.action.VIEW market://details?id=com.telvator.seas2googfull",
                "outside activity android.intent.action.VIEW market://details?id=com.telvator.harbourgoogfull")));

        // Kept so its position can be compared after the switch to portrait.
        View title = dash.findViewById(36866); // bfgpromodashboardMainTitleView
        host.stack.get(host.stack.size() - 1).configurationChange(); // a change that keeps the orientation
        // From here on the screen is 480 by 854 portrait; the configuration changes that follow
        // bring the dashboard onto the new qualifiers.
        RuntimeEnvironment.setQualifiers("w480dp-h854dp-normal-port");
        host.stack.get(host.stack.size() - 1).configurationChange();
        host.stack.get(host.stack.size() - 1).configurationChange();
        host.idle();
        // Rendering at the portrait size lays the views out again before their positions are
        // compared.
        screenshot(dash, 480, 854, "target/dashboard-portrait.png");
        assertTrue(title.getBottom() <= dash.findViewById(36865).getTop()); // title now above the deal

        // Menu finishes the dashboard and tells Unity, through UnitySendMessage, to go back to the
        // main menu.
        icon(dash, 8196, 0).performClick();
        host.idle();
        assertTrue(host.events.contains("finished bfgpromodashboardViewController"));
        assertTrue(host.output().contains("UnitySendMessage Camera2d _DashBoardReturnToMainMenu"));
    }

    private void launchWithBranding() throws Exception
    {
        // The hook sets the free display type, turns branding on and records
        // BFGBRANDING_NOTIFICATION_COMPLETED in host.notifications.
        host.launch(() -> {
            bfgSettings.set("dashboard_display_type", "free");
            bfgManager.useBFGBranding(true);
            host.observe("BFGBRANDING_NOTIFICATION_COMPLETED");
        });
    }

    @Test
    public void playRunsBrandingSplashThroughRecreationUntilTapThenCompleted() throws Exception
    {
        launchWithBranding();
        // Tapping the Play icon starts the branding splash.
        icon(host.top(), 8195, 0).performClick();
        host.idle();
        assertEquals("bfgBrandingViewController", host.top().getClass().getSimpleName());
        // 600 ms in, the splash has moved on to its second image.
        host.pass(600);
        ViewGroup content = (ViewGroup) host.top().findViewById(android.R.id.content);
        assertEquals(3, content.getChildCount()); // the second image slid in, the skip button on top
        host.stack.get(host.stack.size() - 1).recreate(); // as after a change of language
        // Recreating the activity must not count as completing the splash.
        assertEquals(List.of(), host.notifications);
        content = (ViewGroup) host.top().findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount()); // on at the second image
        // Tapping the child on top ends the splash, and the completion notification is sent once.
        content.getChildAt(1).performClick();
        host.idle();
        assertTrue(host.events.contains("finished bfgBrandingViewController"));
        assertEquals(List.of("BFGBRANDING_NOTIFICATION_COMPLETED"), host.notifications);
    }

    @Test
    public void stopBrandingClosesTheSplash() throws Exception
    {
        launchWithBranding();
        icon(host.top(), 8195, 0).performClick();
        host.idle();
        // Stopping from outside finishes the splash and still sends the completion notification
        // exactly once.
        bfgManager.sharedInstance().stopBranding();
        host.idle();
        assertTrue(host.events.contains("finished bfgBrandingViewController"));
        assertEquals(List.of("BFGBRANDING_NOTIFICATION_COMPLETED"), host.notifications);
    }

    @Test
    public void playWithoutTheBrandingZipCompletesAtOnce() throws Exception
    {
        launchWithBranding();
        // Assets now come from the system resources, so the branding zip cannot be found.
        bfgManager.setBaseContext(new ContextWrapper(RuntimeEnvironment.getApplication()) { // a build without the zip
            @Override
            public AssetManager getAssets()
            {
                return Resources.getSystem().getAssets();
            }
        });
        try
        {
            icon(host.top(), 8195, 0).performClick();
            host.idle();
        }
        finally
        {
            // Restored in finally so that later tests get the normal context.
            bfgManager.setBaseContext(null);
        }
        // With no zip the splash finishes at once and still reports completion.
        assertTrue(host.events.contains("finished bfgBrandingViewController"));
        assertEquals(List.of("BFGBRANDING_NOTIFICATION_COMPLETED"), host.notifications);
    }

    @Test
    public void backWhileTheDealPageOpensClosesEveryScreen() throws Exception
    {
        // A deal that runs from an hour ago to an hour from now, with a web url in place of a
        // market one.
        Hashtable<String,Object> specials = specials(deal("web", -HOUR, HOUR));
        ((Hashtable<String,Object>) specials.get("web")).put("url", "http://www.telvator.com/deal.html");
        host.launch(() -> {
            bfgSettings.set("server_url", GameHost.server.url() + "/down"); // no startup reply replaces this deal
            bfgSettings.set("dashboard_display_type", "free");
            bfgSettings.set("weekly_specials", specials);
        });
        Activity dash = host.top();
        dash.findViewById(4101).performClick(); // the deal page is on its way
        // Back arrives before the deal page has opened; both the dashboard and the first activity
        // on the stack must then be finishing.
        dash.onBackPressed();
        assertTrue(dash.isFinishing() && host.stack.get(0).get().isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void titleOnTheLargestScreensAsLargeAsOnHdOnes() throws Exception
    {
        // The screenshot forces layout at 1280 by 800, so the auto-resizing title has fitted its
        // size before that size is read.
        host.launch(() -> bfgSettings.set("dashboard_display_type", "free"));
        screenshot(host.top(), 1280, 800, "target/dashboard-xlarge.png");
        // 30 pixels, the size the test name ties to HD screens.
        assertEquals(30f, GameHost.find(host.top().findViewById(36866), AutoResizingTextView.class).getTextSize(), 0);
    }

    @Test
    public void activeDealByDateElseDefault() throws Exception
    {
        host.launch();
        // Six deals: "default" with no dates, one already ended, one running, one not yet started,
        // one running but with no url, and one running with an unreadable end date.
        Hashtable<String,Object> specials = specials(deal("default", 0, 0), deal("past", -72 * HOUR, -HOUR),
                deal("now", -HOUR, HOUR), deal("soon", HOUR, 72 * HOUR), deal("nourl", -HOUR, HOUR), deal("bad", -HOUR, HOUR));
        ((Hashtable<?,?>) specials.get("nourl")).remove("url");
        ((Hashtable<String,Object>) specials.get("bad")).put("end", "not a date");
        bfgSettings.set("weekly_specials", specials);
        // Of the six deals, only "now" is chosen.
        assertEquals("now", new bfgpromodashboardWeeklyDealManager().getActiveDeal().symbolicname);
        // The removal reaches the new manager because bfgSettings holds this same table. With
        // "now" gone, neither "nourl" nor "bad" is taken, and the deal without dates becomes the
        // fallback.
        specials.remove("now");
        assertEquals("default", new bfgpromodashboardWeeklyDealManager().getActiveDeal().symbolicname);
    }

    @Test
    public void countdownInDaysThenHoursAfterTheDealFlips() throws Exception
    {
        ShadowChoreographer.setPaused(true); // frames come as time passes, as on a device
        host.launch(() -> {
            bfgSettings.set("server_url", GameHost.server.url() + "/down"); // no startup reply replaces this deal
            bfgSettings.set("dashboard_display_type", "free");
            bfgSettings.set("weekly_specials", specials(deal("one", -HOUR, 25 * HOUR)));
        });
        // The deal ends 25 hours from now, so the countdown shows "01 day".
        assertTrue(texts(host.top()).toString(), texts(host.top()).containsAll(List.of("one deal", "01 day")));
        // Replaced by a deal ending three hours from now; the notification makes the dashboard
        // load it.
        bfgSettings.set("weekly_specials", specials(deal("two", -HOUR, 3 * HOUR)));
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
        host.pass(1500); // the panel folds away and opens again on the new deal
        List<String> texts = texts(host.top());
        // Three hours less the moment that has passed shows as 02:59 and some seconds.
        assertTrue(texts.toString(), texts.contains("two deal") && texts.stream().anyMatch(t -> t.matches("02:59:\\d\\d")));
    }

    @Test
    public void iconsThatFailToInitializeAreLeftOut() throws Exception
    {
        host.launch(() -> {
            bfgSettings.set("server_url", GameHost.server.url() + "/down"); // no icon package replaces these
            bfgSettings.set("dashboard_display_type", "free");
            File dir = new File(bfgIconManager.sharedInstance().getPackagePath()); // as a downloaded icon package
            dir.mkdirs();
            // Only the first and third entries have an icon, so the second should be left out.
            bfgUtils.writeDataToExternalFile("[{\"icon\":\"a.png\",\"title\":\"Kept 1\"}, {\"title\":\"No icon\"}, {\"icon\":\"c.png\",\"title\":\"Kept 2\"}]".getBytes(), dir + "/icons.json");
        });
        // The visible texts after launch come from the icon list written above.
        List<String> texts = texts(host.top());
        assertTrue(texts.toString(), texts.containsAll(List.of("Kept 1", "Kept 2")) && !texts.contains("No icon"));
        assertEquals(3 + 2, views(host.top(), bfgpromoDropShadowIcon.class).size()); // title icon, Play, deal icon
    }

    @Test
    public void autoResizingTextShrinksToFitBetweenMinAndMax()
    {
        // The box used by layout is 300 by 100 pixels, and text sizes are in pixels.
        AutoResizingTextView view = new AutoResizingTextView(RuntimeEnvironment.getApplication());
        view.setMinTextSize(10);
        view.setMaxTextSize(40);
        view.setText("Hi");
        // Short text keeps the maximum size.
        assertEquals(40f, layout(view), 0);
        view.setText("A longer line of words that cannot fit this box at forty pixels");
        float size = layout(view);
        assertTrue(size + "", size < 40 && size > 10);
        view.setText(view.getText().toString().repeat(20));
        // Twenty copies of the long line cannot fit at any size in range, so the size stops at the
        // minimum of 10.
        assertEquals(10f, layout(view), 0);
    }

    private static float layout(View view)
    {
        // An exact 300 by 100 measure and layout, after which the text size has been fitted.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 100);
        return ((TextView) view).getTextSize();
    }

    private static Hashtable<String,Object> deal(String name, long startIn, long endIn)
    {
        // The same pattern the deal reader parses, and the same default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Hashtable<String,Object> deal = new Hashtable<String,Object>();
        // specials removes "name" again and uses it as the key.
        deal.put("name", name);
        deal.put("url", "market://details?id=" + name);
        deal.put("icon", name + ".png");
        deal.put("title", name + " deal");
        deal.put("gametitle", name + " game");
        deal.put("description", "All about " + name);
        deal.put("savings", 40);
        // Equal offsets, as in deal("default", 0, 0), leave out start and end entirely.
        if (startIn != endIn)
        {
            deal.put("start", format.format(new Date(System.currentTimeMillis() + startIn)));
            deal.put("end", format.format(new Date(System.currentTimeMillis() + endIn)));
        }
        return deal;
    }

    @SafeVarargs
    private static Hashtable<String,Object> specials(Hashtable<String,Object>... deals)
    {
        Hashtable<String,Object> specials = new Hashtable<String,Object>();
        // With "name" removed, each entry keeps only the deal's own fields, and its key becomes
        // the symbolic name.
        for (Hashtable<String,Object> deal : deals)
            specials.put((String) deal.remove("name"), deal);
        return specials;
    }

    /** Views of a class in drawing order, among the visible ones. */
    private static List<View> views(Activity activity, Class<?> cls)
    {
        List<View> found = new ArrayList<View>();
        collect(activity.findViewById(android.R.id.content), cls, found);
        return found;
    }

    private static View icon(Activity activity, int id, int index)
    {
        // Filters the drop-shadow icons by id and takes the entry at index, so an absent icon
        // throws IndexOutOfBoundsException.
        return views(activity, bfgpromoDropShadowIcon.class).stream().filter(v -> v.getId() == id).toList().get(index);
    }

    private static void collect(View view, Class<?> cls, List<View> found)
    {
        // A view that is not visible hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (cls.isInstance(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), cls, found);
    }

    private static List<String> texts(Activity activity)
    {
        List<String> texts = new ArrayList<String>();
        for (View view : views(activity, TextView.class))
            texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static Bitmap screenshot(Activity activity, int width, int height, String file) throws Exception
    {
        View root = activity.findViewById(android.R.id.content);
        for (int pass = 0; pass < 2; pass++) // the second pass lays out the text sizes the first one fitted
        {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        // ARGB_8888 so that getPixel returns the full colour for assertColor.
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return shot;
    }

    private static void assertColor(int rgb, Bitmap shot, View view, float fx, float fy)
    {
        // Starts from the point inside the view, then adds the offset of each ancestor up to the
        // content view, which is the screenshot's origin.
        int x = (int) (view.getWidth() * fx), y = (int) (view.getHeight() * fy);
        for (View v = view; v.getId() != android.R.id.content; v = (View) v.getParent())
        {
            x += v.getLeft();
            y += v.getTop();
        }
        int pixel = shot.getPixel(x, y);
        int diff = 0;
        // Sums the absolute differences of blue, green and red (shifts 0, 8 and 16) and ignores
        // alpha. For example, 0xF28C28 against a pixel of 0xF0902A differs by 2 + 4 + 2 = 8, under
        // the limit of 30.
        for (int shift = 0; shift <= 16; shift += 8)
            diff += Math.abs(((pixel >> shift) & 0xFF) - ((rgb >> shift) & 0xFF));
        assertTrue(String.format("%06X at %s, expected %06X", pixel & 0xFFFFFF, view, rgb), diff < 30);
    }
}
