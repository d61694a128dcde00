/*
 * Tests bfgDownload fetching a game data file from the local promo server into local storage under
 * Robolectric, with the active network type set through the ConnectivityManager shadow. Each test
 * launches a GameHost, picks the network and registers a status-change callback that appends
 * "status size filename" strings to seen. The tests then wait on those strings and compare the
 * file on disk with the server's copy. beginHeld starts a download while holding the shared
 * server's monitor, so the test can check or stop the in-progress state before the transfer
 * finishes. tearDown clears the callback and closes the host so no state carries into the next
 * test.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgDownload;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Game downloads: data_url/<package>/<name> from the promo server stand-in to local storage. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    // 140000 bytes, longer than the service's 128 KB read, so a stop leaves part of it to resume.
    private static final String NAME = "levels.dat";
    private final GameHost host = new GameHost();
    /** "status size filename" as the game's status-change callback reads them. */
    private final List<String> seen = new ArrayList<String>();
    /**
     * The callback reads this field each time it fires, so changing it after launch makes the
     * reports describe another remote file.
     */
    private String name = NAME;
    /**
     * Set in launch: the destination path for NAME in bfgDownload's local storage, used even when
     * name differs.
     */
    private String local;

    @After
    public void tearDown() throws Exception
    {
        // The callback is set through a static setter and its lambda holds this instance's seen
        // list, so it is cleared before the next test.
        bfgDownload.setDownloadStatusChangeCallback(null);
        host.close();
    }

    private void launch(int network) throws Exception
    {
        host.launch();
        connect(network);
        local = new File(bfgDownload.getLocalStoragePath(), NAME).getPath();
        // Each report reads the status, size and filename at the time of the change, e.g. "1
        // 140000 <local>" once the whole file is written.
        bfgDownload.setDownloadStatusChangeCallback(() -> seen.add(bfgDownload.getDownloadStatus(name) + " " + bfgDownload.getDownloadSize(name) + " " + bfgDownload.getDownloadFilename(name)));
    }

    private static void connect(int network)
    {
        ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // bfgDownload checks this network; the last test shows a mobile connection makes
        // beginDownload return false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Begins the download while the server holds its reply; runs during the request, then lets it go. */
    private void beginHeld(boolean resume, Runnable during) throws Exception
    {
        synchronized (GameHost.server)
        {
            // The download must have started and reached the in-progress status before `during`
            // runs, so a stop lands mid-transfer.
            assertTrue(bfgDownload.beginDownload(NAME, local, resume));
            host.waitFor("download in progress", () -> bfgDownload.getDownloadStatus(NAME) == bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS);
            during.run();
        }
    }

    private byte[] remote() throws IOException
    {
        // The reference copy comes from the stub server's data folder, laid out as
        // data/<package>/<name> like data_url.
        return Files.readAllBytes(new File("stubs/promoserver/data/com.telvator.seas1googfull/" + NAME).toPath());
    }

    private static long serviceThreads()
    {
        // Counts live threads named bfgDownloadService, to check that the service's worker thread
        // ends once the service stops.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("bfgDownloadService")).count();
    }

    @Test
    public void downloadArrivesWholeAndTellsTheGame() throws Exception
    {
        launch(ConnectivityManager.TYPE_WIFI);
        // Baseline taken before the download, so leftover threads from earlier work do not fail
        // the check below.
        long threads = serviceThreads();
        beginHeld(false, () -> {});
        assertTrue(host.events.contains("service bfgDownloadService"));
        host.waitFor("download completed", () -> seen.contains("1 140000 " + local));
        assertArrayEquals(remote(), Files.readAllBytes(new File(local).toPath()));
        host.waitFor("the stopped service's thread to end", () -> serviceThreads() <= threads);
    }

    @Test
    public void missingRemoteFileEndsWithError() throws Exception
    {
        launch(ConnectivityManager.TYPE_WIFI);
        // Only name changes; local still points at the levels.dat path, so the failed download's
        // target is that file.
        name = "missing.dat";
        assertTrue(bfgDownload.beginDownload(name, local, false));
        // Status 2 with size 0 marks the failure; length() is also 0 if the file was never
        // created.
        host.waitFor("download failed", () -> seen.contains("2 0 " + local));
        assertEquals(0, new File(local).length());
    }

    @Test
    public void stopEndsByUserAndResumeCompletesFromThere() throws Exception
    {
        launch(ConnectivityManager.TYPE_WIFI);
        beginHeld(false, () -> bfgDownload.stopDownload(NAME));
        host.waitFor("download stopped", () -> !seen.isEmpty() && seen.get(seen.size() - 1).startsWith("3 "));
        long stoppedAt = new File(local).length();
        // A partial file: some bytes written, but fewer than the full 140000.
        assertTrue("stopped at " + stoppedAt, stoppedAt > 0 && stoppedAt < 140000);
        assertEquals("3 " + stoppedAt + " " + local, seen.get(seen.size() - 1));

        // Resume is true, so the download continues from the stoppedAt bytes already on disk.
        assertTrue(bfgDownload.beginDownload(NAME, local, true));
        host.waitFor("download resumed to the end", () -> seen.contains("1 140000 " + local));
        assertArrayEquals(remote(), Files.readAllBytes(new File(local).toPath()));

        seen.clear();
        // Resuming a file that is already complete asks for a range past its end; the download
        // must still report status 1 and leave the file intact.
        assertTrue(bfgDownload.beginDownload(NAME, local, true));
        host.waitFor("complete file resumed (416)", () -> seen.contains("1 140000 " + local));
        assertArrayEquals(remote(), Files.readAllBytes(new File(local).toPath()));
    }

    /** A server that ignores the range sends the whole file; it replaces the part on disk. */
    @Test
    public void resumeFromAServerWithoutRangesKeepsTheFileWhole() throws Exception
    {
        launch(ConnectivityManager.TYPE_WIFI);
        // Port 0 picks a free loopback port; every path gets a 200 with the whole file, whatever
        // Range header was sent.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, remote().length);
            exchange.getResponseBody().write(remote());
            exchange.close();
        });
        plain.start();
        bfgSettings.set("data_url", "http://127.0.0.1:" + plain.getAddress().getPort());
        // A 1000-byte prefix on disk makes the resume ask for the rest, which this server ignores.
        Files.write(new File(local).toPath(), Arrays.copyOf(remote(), 1000));
        assertTrue(bfgDownload.beginDownload(NAME, local, true));
        host.waitFor("download completed", () -> seen.contains("1 140000 " + local));
        plain.stop(0);
        assertArrayEquals(remote(), Files.readAllBytes(new File(local).toPath()));
    }

    @Test
    public void nothingStartsWithoutWifiOrDataUrl() throws Exception
    {
        launch(ConnectivityManager.TYPE_MOBILE);
        assertFalse(bfgDownload.beginDownload(NAME, local, false));
        connect(ConnectivityManager.TYPE_WIFI);
        // Wifi is back, so the second refusal comes only from the missing data_url.
        bfgSettings.set("data_url", null);
        assertFalse(bfgDownload.beginDownload(NAME, local, false));
        // Runs the looper so any service start the calls queued would show up in events before the
        // check.
        host.idle();
        assertFalse(host.events.toString(), host.events.contains("service bfgDownloadService"));
    }
}
