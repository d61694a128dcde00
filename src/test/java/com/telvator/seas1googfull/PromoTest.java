/*
 * Launches the game through GameHost and checks what the promo server's replies leave behind:
 * values in bfgSettings, unzipped files in the icon and ad package folders, the
 * notificationsshown.pb pasteboard record and the prompt dialogs. launchObserving registers record
 * for the startup, icons and ads notifications. received collects their names, or the state of
 * watched once a test sets it. Package tests call waitForPackages first, so the launch's own
 * packages are done and the shared queue is empty. queue().get(0) is then the package the test
 * itself adds.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgAdManager;
import com.telvator.bfglib.bfgIconManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPackage;
import com.telvator.bfglib.bfgPackageManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Startup settings, icon/ad packages and notification prompts, from the promo server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest
{
    /**
     * The three names record is registered for; waitForPackages needs both ICONS and ADS, the
     * startup test only STARTUP.
     */
    private static final String STARTUP = bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED;
    private static final String ICONS = bfgIconManager.BFG_NOTIFICATION_ICONS_UPDATED;
    private static final String ADS = bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED;

    private final GameHost host = new GameHost();
    public final List<String> received = new ArrayList<String>();
    /**
     * When non-null, record logs this package's retry count and url in place of the notification
     * name.
     */
    private bfgPackage watched;

    /**
     * Registered through the string "record" in addObserver, so renaming it means changing those
     * calls too; with watched set, an entry reads like "4 <package url>".
     */
    public void record(NSNotification n)
    {
        received.add(watched == null ? n.getName() : watched.getretryCount() + " " + watched.geturl());
    }

    private void launchObserving() throws Exception
    {
        host.launch(() -> {
            for (String name : List.of(STARTUP, ICONS, ADS))
                NSNotificationCenter.defaultCenter().addObserver(this, "record", name, null);
        });
    }

    private void waitForPackages() throws Exception
    {
        // Both package notifications must have arrived and the shared queue must be empty, so that
        // a package a test adds next is at queue().get(0).
        host.waitFor("packages", () -> received.containsAll(List.of(ICONS, ADS)) && queue().isEmpty());
    }

    private static Vector<bfgPackage> queue()
    {
        return bfgPackageManager.sharedInstance().getpackages();
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    @Test
    public void startupReplyLandsInSettings() throws Exception
    {
        launchObserving();
        host.waitFor("startup settings", () -> received.contains(STARTUP));
        // The fallback here is "0", so "1" can only come from stored settings, which the startup
        // reply wrote.
        assertEquals("1", bfgSettings.getString("package_version", "0"));
        assertEquals("market://details?id=com.telvator.seas1googfull", bfgSettings.getString("rating_url", null));
        assertEquals("1001", bfgSettings.getString("MID", null));
        // prompts holds one prompt as a Vector, weekly_specials is a Hashtable keyed "default",
        // and allowed_ad_types prints as a one-element list.
        assertEquals(1, ((Vector<?>)bfgSettings.get("prompts")).size());
        assertTrue(((Hashtable<?, ?>)bfgSettings.get("weekly_specials")).containsKey("default"));
        assertEquals("[bfg]", bfgSettings.get("allowed_ad_types").toString());
    }

    @Test
    public void packagesUnzipIntoTheirFoldersPruned() throws Exception
    {
        launchObserving();
        waitForPackages();
        File icons = new File(bfgIconManager.sharedInstance().getPackagePath());
        // Set.of over the listing needs exactly these five names, so a leftover package.zip or any
        // other file in the icons folder fails the test.
        assertEquals(Set.of("icons.json", "icon_game1.png", "icon_game2.png", "icon_game3.png", "icon_deal.png"), Set.of(icons.list()));
        File ads = new File(bfgAdManager.sharedInstance().getPackagePath());
        assertTrue(ads.list().length > 0);
        assertFalse(new File(ads, "package.zip").exists());
    }

    @Test
    public void promptShownAnsweredAndRecordedOnce() throws Exception
    {
        MainActivity main = host.launch();
        host.waitFor("prompt", () -> host.events.contains("dialog shown: New from Telvator"));
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(main, dialog.getOwnerActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // The positive button starts a VIEW intent for another game's store page, which is
        // recorded as an outside activity.
        assertTrue(host.events.toString(), host.events.contains("outside activity android.intent.action.VIEW market://details?id=com.telvator.seas2googfull"));
        // Answering stores a record for messageId 1 under the showOncePerUser key in the
        // notificationsshown.pb pasteboard item.
        assertEquals("{1={showOncePerUser=2025-06-01 12:00:00}}", bfgUtils.getPasteboardItem("notificationsshown.pb").toString());

        // Registered only now, so received stays empty until the second session's STARTUP.
        NSNotificationCenter.defaultCenter().addObserver(this, "record", STARTUP, null);
        host.leaveAndReturn();
        host.waitFor("startup settings again", () -> received.contains(STARTUP));
        host.pass(200);
        // The count covers both sessions: the stored record keeps the second STARTUP, given
        // pass(200) afterwards, from showing the prompt again.
        assertEquals(1, host.events.stream().filter("dialog shown: New from Telvator"::equals).count());
    }

    /** The first prompt without a record of its current version is shown. */
    @Test
    public void promptChosenByShownDateAndShowOnceKey() throws Exception
    {
        host.launch();
        // The server's prompt is declined first, so the dialogs that shownPrompt reads come from
        // the prompts it sets itself.
        host.waitFor("server prompt", () -> host.events.contains("dialog shown: New from Telvator"));
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        String app = bfgUtils.getAppIdentifier();

        // Record for A under the app key at A's modified time: that version counts as shown, so B
        // is shown.
        assertEquals("B", shownPrompt(false, app, "2025-06-01 12:00:00"));
        // Record at an earlier time: A's current version has no record, so A is shown.
        assertEquals("A", shownPrompt(false, app, "2025-05-01 00:00:00"));
        // A is show-once, but its record sits under the app key rather than showOncePerUser, so A
        // is shown.
        assertEquals("A", shownPrompt(true, app, "2025-06-01 12:00:00"));
        // A is show-once and recorded under showOncePerUser, so B is shown.
        assertEquals("B", shownPrompt(true, "showOncePerUser", "2025-06-01 12:00:00"));
    }

    /** Prompts A (id 7) and B (id 8), both modified 2025-06-01 12:00:00, with a record for A. */
    private String shownPrompt(boolean showOnce, String recordKey, String recordDate)
    {
        // readFromJSON returns a top-level array under the key "unnamed-array", and that list
        // becomes the prompts setting: A with id 7, then B with id 8.
        bfgSettings.set("prompts", bfgSettings.readFromJSON("[" + prompt(7, "A", showOnce) + "," + prompt(8, "B", false) + "]", null).get("unnamed-array"));
        bfgUtils.setPasteboardItem("notificationsshown.pb", bfgSettings.readFromJSON("{\"7\": {\"" + recordKey + "\": \"" + recordDate + "\"}}", null));
        // Posting STARTUP by hand runs the prompt choice again on the settings just written,
        // without another server reply.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(STARTUP, null), 0);
        host.idle();
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        return shadowOf(dialog).getTitle().toString();
    }

    private static String prompt(int id, String title, boolean showOnce)
    {
        // Both prompts carry the same modified time, so a record's date compares equally with
        // either; only id, title and showOncePerUser differ.
        return "{\"messageId\": " + id + ", \"modifiedDateTime\": \"2025-06-01 12:00:00\", \"showOncePerUser\": " + showOnce
                + ", \"title\": \"" + title + "\", \"message\": \"m\", \"cancelButtonTitle\": \"Later\"}";
    }

    /**
     * A zip that does not open, or a server that does not answer: tried three times, the third as
     * the full package, then dropped.
     */
    @Test
    public void failedPackageRetriedAsFullPackageThenDropped() throws Exception
    {
        launchObserving();
        waitForPackages();
        Files.write(new File("target/promoserver/packages/corrupt.zip").toPath(), "not a zip".getBytes());
        // Port 0 binds any free port; closing the socket leaves a local port that refuses
        // connections, which the second url uses.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        received.clear();
        // The first url downloads something that is not a zip, and the second reaches no server;
        // both must end with the same retry count and url.
        for (String url : List.of(GameHost.server.url() + "/packages/corrupt.zip?package=icons", "http://127.0.0.1:" + closed.getLocalPort() + "/package.zip?package=icons"))
        {
            bfgPackageManager.sharedInstance().addPackage(url, bfgIconManager.sharedInstance());
            // Taken while still queued; it is the only queued package, because waitForPackages
            // emptied the queue.
            bfgPackage failed = queue().get(0);
            host.waitFor("package dropped", () -> queue().isEmpty());
            assertEquals(4, failed.getretryCount());
            // The url already has a query, so full_package=true is appended with '&'.
            assertEquals(url + "&full_package=true", failed.geturl());
        }
        assertEquals(List.of(), received);
        assertTrue(new File(bfgIconManager.sharedInstance().getPackagePath(), "icons.json").exists());
    }

    /** Serves a zip of one entry as packages/name and queues it as the icons package, from here on received. */
    private void queueIconsZip(String name, String entry, String text) throws Exception
    {
        // The try block closes the stream, which finishes the zip before addPackage can fetch it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("target/promoserver/packages/" + name)))
        {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes());
        }
        received.clear();
        bfgPackageManager.sharedInstance().addPackage(GameHost.server.url() + "/packages/" + name + "?package=icons", bfgIconManager.sharedInstance());
    }

    /** A package that lacks an active file is asked for again in full, and is not reported as updated. */
    @Test
    public void packageMissingAnActiveFileRequeuedInFull() throws Exception
    {
        launchObserving();
        waitForPackages();
        // icons.json names icon_missing.png, a file the zip does not hold.
        queueIconsZip("partial.zip", "icons.json", "[{\"icon\": \"icon_missing.png\"}]");
        watched = queue().get(0);
        host.waitFor("package dropped", () -> queue().isEmpty());
        String full = GameHost.server.url() + "/packages/partial.zip?package=icons&full_package=true";
        assertEquals(List.of(), received);
        assertEquals(4, watched.getretryCount());
        assertEquals(full, watched.geturl());
    }

    /** Files in folders that the zip gives no entries of their own still unzip; the package is updated. */
    @Test
    public void packageWithNestedFilesUnzipsAndUpdates() throws Exception
    {
        launchObserving();
        waitForPackages();
        // The only entry is extra/note.txt, which is empty, and the zip has no separate entry for
        // the extra/ folder.
        queueIconsZip("nested.zip", "extra/note.txt", "");
        host.waitFor("package done", () -> queue().isEmpty());
        assertEquals(List.of(ICONS), received);
    }

    /** A package whose file cannot be written is dropped after its tries, and the next one downloads. */
    @Test
    public void unwritablePackageMakesWayForTheNext() throws Exception
    {
        launchObserving();
        waitForPackages();
        // A directory named package.zip sits where the icons download would be written.
        new File(bfgIconManager.sharedInstance().getPackagePath(), "package.zip").mkdir();
        received.clear();
        bfgPackageManager.sharedInstance().addPackage(GameHost.server.url() + "/packages/bfgads_bundlepackage.zip?package=icons", bfgIconManager.sharedInstance());
        bfgPackageManager.sharedInstance().addPackage(GameHost.server.url() + "/packages/bfgads_bundlepackage.zip?package=ads", bfgAdManager.sharedInstance());
        host.waitFor("queue done", () -> queue().isEmpty());
        // Only ADS arrives: the icons package was dropped, and the ads package queued after it
        // still ran.
        assertEquals(List.of(ADS), received);
    }

    @Test
    public void webpPackageImageDecodesToItsSize() throws Exception
    {
        launchObserving();
        waitForPackages();
        File icons = new File(bfgIconManager.sharedInstance().getPackagePath());
        new File(icons, "icon_game3.png").delete();
        Files.copy(new File("src/test/data/icon_game3.webp").toPath(), new File(icons, "icon_game3.webp").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Asked for by the .png name; the asserted size and top-left pixel can only come from the
        // .webp copied in.
        Bitmap bitmap = bfgIconManager.sharedInstance().loadImage("icon_game3.png");
        assertEquals(60, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        assertEquals(0xFFC62828, bitmap.getPixel(0, 0));
    }
}
