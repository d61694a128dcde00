/*
 * Tests the More Games screen that NativeBridge.bMoreGames opens: downloading the promo image,
 * reusing a cached one and falling back when the server's reply is not usable. The shown image is
 * told apart by the colour of pixel (2,2), compared with pixels decoded from reference PNGs;
 * native graphics mode makes those decodes return real pixels. start registers an observer for the
 * screen's closed notification before MainActivity resumes, so each close is counted. replyHandled
 * waits for the view's log line that ends handling of the promo.php reply, then clears the log for
 * the next wait.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgUtils;
import com.telvator.bfglib.bfgpromodashboardMoreGamesView;
import com.telvator.bfglib.bfgpromodashboardMoreGamesViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGamesTest
{
    /**
     * Decoded once per class: the server's portrait image and the bundled fallback image, each
     * read at (2,2).
     */
    private static final int DOWNLOADED = pixel("stubs/promoserver/3/promo/promo-portrait.png"),
        FALLBACK = pixel("src/main/zips/bfgpromodashboard_resources/promo.png");
    private final GameHost host = new GameHost();
    private MainActivity main;

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    private NativeBridge start() throws Exception
    {
        // The observer is added after create and before resume, as launch runs this callback.
        main = host.launch(() ->
            host.observe("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED"));
        return new NativeBridge(main);
    }

    private ImageButton promo()
    {
        return (ImageButton)host.top().findViewById(bfgpromodashboardMoreGamesView.PROMOBUTTON_ID);
    }

    private static int pixel(String file)
    {
        // Needs an image of at least 3 by 3 pixels; the result is a packed ARGB colour.
        return BitmapFactory.decodeFile(file).getPixel(2, 2);
    }

    private int shown()
    {
        // Assumes the promo button's drawable is a BitmapDrawable.
        return ((BitmapDrawable)promo().getDrawable()).getBitmap().getPixel(2, 2);
    }

    /** Waits until the promo.php reply has been handled, whatever it said. */
    private void replyHandled() throws Exception
    {
        host.waitFor("promo.php reply", () -> ShadowLog.getLogsForTag("bfgpromodashboardMoreGamesView").stream()
            .anyMatch(l -> l.msg.startsWith("promo.php failed") || l.msg.startsWith("end updateImageCache")));
        // Clearing the log keeps an old line from satisfying the next wait.
        ShadowLog.clear();
        // Extra time for the view to apply the reply after logging it.
        host.pass(300);
    }

    /** A previous run's promo: its reply (pic_time 1700000000 as on the server) and a red image. */
    private void cachedPromo()
    {
        // An 8 by 8 red image, so its pixel (2,2) equals Color.RED.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        bfgUtils.writeDataToExternalFile(png.toByteArray(), bfgUtils.getExternalCachePath() + "/promo-portrait.png");
        // The stored reply carries the same pic_time as the server, so the view can keep the
        // cached file instead of downloading.
        bfgUtils.writeToPrefs(main, "promoJSON", bfgSettings.readFromJSON(
            "{\"status\":\"OK\",\"basepath\":\"x/\",\"image\":\"promo-portrait.png\",\"image-landscape\":\"promo-landscape.png\",\"pic_time\":1700000000}", null));
    }

    @Test
    public void unityOpensMoreGamesThePromoIsDownloadedAndATapOpensItsLink() throws Exception
    {
        NativeBridge bridge = start();
        bridge.bMoreGames();
        host.idle();
        assertTrue(host.top() instanceof bfgpromodashboardMoreGamesViewController);
        // Polls until the shown image's sample pixel matches the server's image.
        host.waitFor("downloaded promo", () -> shown() == DOWNLOADED);
        assertTrue(bfgUtils.dataWithContentsOfExternalFile(bfgUtils.getExternalCachePath() + "/promo-portrait.png") != null);

        promo().performClick();
        host.idle();
        assertTrue(host.top() instanceof MainActivity);
        // The tapped link starts an intent without a component, which the host records as an
        // outside activity.
        assertTrue(host.events.contains("outside activity android.intent.action.VIEW market://search?q=pub:Telvator"));
        // Tapping the promo closed the screen, posting one closed notification; the back press
        // below posts the second.
        assertEquals(1, host.notifications.size());

        bridge.bMoreGames();
        host.idle();
        host.top().onBackPressed();
        host.idle();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(2, host.notifications.size());
    }

    @Test
    public void anUnchangedPicTimeReusesTheCachedImage() throws Exception
    {
        NativeBridge bridge = start();
        cachedPromo();
        bridge.bMoreGames();
        replyHandled();
        assertEquals(Color.RED, shown());
    }

    @Test
    public void aReplyWhoseStatusIsNotOKLeavesTheCachedPromo() throws Exception
    {
        NativeBridge bridge = start();
        // Sends the promo.php request to a path whose reply has a status other than OK.
        bfgSettings.set("server_url", GameHost.server.url() + "/down");
        bridge.bMoreGames();
        replyHandled();
        // No cached promo exists yet, so the bundled fallback image is shown.
        assertEquals(FALLBACK, shown());
        host.top().onBackPressed();
        host.idle();

        cachedPromo();
        bridge.bMoreGames();
        replyHandled();
        assertEquals(Color.RED, shown());
        // The failed reply left the stored pic_time unchanged.
        assertEquals(1700000000, bfgUtils.readIntFromDictionary(bfgUtils.readFromPrefs(main, "promoJSON", null), "pic_time", 0));
    }
}
