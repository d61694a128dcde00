/*
 * A full-screen Activity whose start URL must be set through the static initWithStartPage before
 * launch, because onCreate reads it from a static field. It reports its creation, resume, pause
 * and close to bfgManager. When Back closes it, it also asks bfgManager to drop its browser
 * reference.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * In-app web browser: shows the start page in a WebView with the loading view over it while a
 * page loads. Links stay in the browser, except the store and outside links that
 * bfgManager.navigateToURL sends out. Back closes it.
 */
public class bfgWebBrowser extends Activity
{
    /**
     * Static so it carries over from initWithStartPage to onCreate; destroy clears it.
     */
    private static String mStartPage;

    private WebView mWebView;
    private bfgpromodashboardLoadingView mLoadingView;

    public static void initWithStartPage(String startPage, ZipLoaderVM resourcesZipFile)
    {
        mStartPage = startPage;
    }

    public static void destroy()
    {
        mStartPage = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RelativeLayout root = new RelativeLayout(this);
        mWebView = new WebView(this);
        // The client is set before loadUrl so the first page's callbacks reach it.
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);
                // Two store URL schemes and one link host go to navigateToURL. Returning true
                // stops the WebView from loading them; returning false lets every other link load
                // in place.
                if ("market".equals(uri.getScheme()) || "amzn".equals(uri.getScheme()) || "click.linksynergy.com".equals(uri.getHost()))
                {
                    bfgManager.sharedInstance().navigateToURL(url, false);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // mLoadingView is created below but before loadUrl, so it already exists when page
                // callbacks arrive.
                mLoadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                mLoadingView.setVisibility(View.GONE);
            }
        });
        // The WebView is added first, so the loading view added after it draws on top, centred.
        root.addView(mWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mLoadingView = new bfgpromodashboardLoadingView(this);
        mLoadingView.setup();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(mLoadingView, lp);
        setContentView(root);

        bfgManager.activityCreated(this);
        // Runs last, once the layout is set and bfgManager has been told of the activity.
        mWebView.loadUrl(mStartPage);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        bfgManager.resume(this.getClass());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        bfgManager.pause(this.getClass());
    }

    @Override
    public void onBackPressed()
    {
        // super finishes the activity rather than stepping back in the WebView history; bfgManager
        // is told afterwards.
        super.onBackPressed();
        bfgManager.activityFinished(this.getClass());
        bfgManager.sharedInstance().removeWebBrowser();
    }
}
