/*
 * Robolectric tests of the in-app web browser, driven through a launched host. Each test opens
 * pages either by name through the bridge's OpenURL or by URL through bfgManager.navigateToURL. It
 * then checks which URL the browser's WebView last loaded, or which outside VIEW intents the host
 * recorded in its events. The tests also cover going back to MainActivity, being offline, and
 * store links with and without a store app.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgWebBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest
{
    /**
     * JUnit creates a new instance for each test method, so each test gets its own host, and
     * tearDown closes it.
     */
    private final GameHost host = new GameHost();

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }


    /**
     * Takes the WebView under the top activity's decor view and returns the last URL Robolectric's
     * shadow recorded for it, so the top activity must be the browser when this is called.
     */
    static String page(GameHost host)
    {
        return shadowOf(GameHost.find(host.top().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void unityOpensTermsPrivacyAndSupportAndBackClosesTheBrowser() throws Exception
    {
        // The callback observes the browser-closed notification, so each back press that closes
        // the browser adds one entry to host.notifications, and the loop's three closes give the 3
        // checked at the end.
        NativeBridge bridge = new NativeBridge(host.launch(() ->
            host.observe("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED")));
        // Each row pairs the name handed to OpenURL with the exact URL the browser must load for
        // it.
        String[][] pages = { { "Terms", "http://www.telvator.com/company/terms.html" },
                             { "Privacy", "http://www.telvator.com/company/privacy.html" },
                             { "Support", "http://www.support.example/help/index.html?rn=1801&style=mobile" } };
        for (String[] p : pages)
        {
            bridge.OpenURL(p[0]);
            host.waitFor("browser", () -> host.top() instanceof bfgWebBrowser);
            assertEquals(p[1], page(host));
            host.top().onBackPressed();
            // Runs the main looper's pending work so the browser has finished closing before the
            // top activity is checked.
            host.idle();
            assertTrue(host.top() instanceof MainActivity);
        }
        assertEquals(3, host.notifications.size());
    }

    @Test
    public void offlineOpensTheNoConnectionAlertInstead() throws Exception
    {
        NativeBridge bridge = new NativeBridge(host.launch());
        ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so OpenURL must show the alert
        // instead of starting the browser.
        shadowOf(cm).setActiveNetworkInfo(null);
        bridge.OpenURL("Privacy");
        host.waitFor("the no-connection alert", () -> host.events.contains("dialog shown: No connection"));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void navigateToURLSendsStoreLinksOutAndOthersToTheBrowser() throws Exception
    {
        host.launch();
        bfgManager m = bfgManager.sharedInstance();
        // Two store schemes and a tracking link, each expected to leave the app as a VIEW intent
        // rather than open the browser.
        String[] out = { "market://details?id=a.b", "amzn://apps/android?p=a.b", "http://click.linksynergy.com/fs-bin/click?id=1" };
        for (String url : out)
        {
            assertTrue(m.navigateToURL(url, false));
            host.idle();
            assertTrue(host.events.toString(), host.events.contains("outside activity android.intent.action.VIEW " + url));
        }

        m.navigateToURL(GameHost.server.url() + "/page.html?from=VAR_U1LINK", false);
        host.idle();
        // The VAR_U1LINK placeholder in the query must be replaced by "no" before the page loads.
        assertEquals(GameHost.server.url() + "/page.html?from=no", page(host));
        // in the browser, store links go out and the others stay
        WebView view = GameHost.find(host.top().getWindow().getDecorView(), WebView.class);
        // True means the browser's client handles the link itself and sends it out; false lets the
        // WebView load it in place.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=c.d"));
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.telvator.com/other.html"));
        host.idle();
        assertTrue(host.events.contains("outside activity android.intent.action.VIEW market://details?id=c.d"));

        // no store app: the retail page instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, an intent only starts if some activity resolves it, so the
        // unresolved market link must fall back to the store's http details page, which this web
        // handler resolves.
        ResolveInfo web = new ResolveInfo();
        web.activityInfo = new ActivityInfo();
        web.activityInfo.packageName = "browser";
        web.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=e.f")), web);
        assertTrue(m.navigateToURL("market://details?id=e.f", false));
        host.idle();
        assertTrue(host.events.toString(), host.events.contains("outside activity android.intent.action.VIEW http://play.google.com/store/apps/details?id=e.f"));
        // a link without a scheme that no app opens fails
        assertFalse(m.navigateToURL("www.telvator.com/deal.html", true));
    }
}
