/*
 * Exercises WebViewActivity's screen on Robolectric through the shadow WebView and the clients the
 * activity installs. It covers the start page and settings, and how followed links are allowed,
 * rewritten or left alone. It also covers how the buttons, overlay and progress bar follow each
 * page start, progress step and finish, plus the share panel, back navigation and error toasts.
 * Tests call the WebViewClient and WebChromeClient methods directly, as the browser engine would,
 * and read the resulting view state from the activity's fields.
 */
package com.ralbedor.udaan.Activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.ralbedor.udaan.DB.DBUtility;
import com.ralbedor.udaan.WebviewScroll.ObservableScrollViewCallbacks;
import com.ralbedor.udaan.WebviewScroll.ScrollState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The page the activity loads at start and on go-to-home; the other expected URLs are built on
     * it.
     */
    private static final String HOME = "https://store.amazon.in";

    private WebViewActivity activity;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        shadowWebView = shadowOf(activity.webView);
        client = shadowWebView.getWebViewClient();
    }

    @After
    public void reset() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Clears the default crash handler and the static DBHelper the activity may have set, so
        // tests do not share them.
        DBUtility.DBHelper = null;
    }

    private String header() {
        return activity.tvHeader.getText().toString();
    }

    @Test
    public void startShowsHomeWithScriptsOn() {
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertEquals(HOME, header());
        assertEquals(View.VISIBLE, activity.llButton.getVisibility());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertFalse(activity.webView.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void followingLinkLoadsStoreUrlsAndRewritesAmazonIn() {
        // A false return means the WebView loads the link itself; the header already shows the new
        // URL.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, HOME + "/gp/x"));
        assertEquals(HOME + "/gp/x", header());

        // Links on the other two hosts are rewritten onto HOME's host and loaded by the activity,
        // which returns true; the header keeps the last URL it showed.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://www.amazon.in/gp/y"));
        assertEquals(HOME + "/gp/y", shadowWebView.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://amazon.in/gp/z"));
        assertEquals(HOME + "/gp/z", shadowWebView.getLastLoadedUrl());
        assertEquals(HOME + "/gp/x", header());
        // A mail link and a URL with an unencoded '|' are both left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "mailto:help@store.amazon.in"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, HOME + "/s?k=a|b"));
    }

    @Test
    public void pageStateFollowsTheUrlAndProgress() {
        // A category page keeps the buttons row, shows no go-to-home bar and shows the thin
        // progress bar.
        client.onPageStarted(activity.webView, HOME + "/b?ie=UTF8&node=7030111031", null);
        assertEquals(View.VISIBLE, activity.llButton.getVisibility());
        assertEquals(View.GONE, activity.rlGoToHome.getVisibility());
        assertEquals(View.VISIBLE, activity.pbHorizontal.getVisibility());

        // A sign-in page hides the buttons row as well.
        client.onPageStarted(activity.webView, "https://store-login.amazon.in/signin", null);
        assertEquals(View.GONE, activity.llButton.getVisibility());
        assertEquals(View.GONE, activity.rlGoToHome.getVisibility());

        // A page off HOME's host shows the go-to-home bar and a blocking overlay, and the page
        // stays unclickable until it finishes.
        client.onPageStarted(activity.webView, "https://www.amazon.in/gp/x", null);
        assertEquals(View.VISIBLE, activity.rlGoToHome.getVisibility());
        assertEquals(View.VISIBLE, activity.rlProgressLayout.getVisibility());
        assertFalse(activity.webView.isClickable());

        // Progress from the chrome client goes straight into the bar, so 40 gives 40.
        shadowWebView.getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.pbHorizontal.getProgress());
        client.onPageFinished(activity.webView, "https://www.amazon.in/gp/x");
        assertEquals(View.GONE, activity.rlProgressLayout.getVisibility());
        assertEquals(View.GONE, activity.pbHorizontal.getVisibility());
        assertTrue(activity.webView.isClickable());

        // A URL with no host still becomes the header and shows the go-to-home bar.
        client.onPageStarted(activity.webView, "about:blank", null);
        assertEquals("about:blank", header());
        assertEquals(View.VISIBLE, activity.rlGoToHome.getVisibility());
    }

    @Test
    public void dealsAndShopByCategoryLoadTheirUrls() {
        activity.btnDeals.performClick();
        assertEquals(activity.dealsUrl, shadowWebView.getLastLoadedUrl());
        activity.btnShopByCategories.performClick();
        assertEquals(activity.shopByCategoryUrl, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void goToHomeClearsHistoryAndLoadsHome() {
        activity.webView.loadUrl("https://example.com/");
        activity.llGoToHome.performClick();
        // History is cleared before HOME is loaded, so back cannot return to the earlier page.
        assertTrue(shadowWebView.wasClearHistoryCalled());
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void shareIconsTogglePanelAndSendTheUrl() {
        // The link icon toggles the panel: the first click opens it and the second closes it.
        activity.ivLinkShare.performClick();
        assertEquals(View.VISIBLE, activity.llShareText.getVisibility());
        activity.ivLinkShare.performClick();
        assertEquals(View.GONE, activity.llShareText.getVisibility());

        // The URL that gets shared is the one from the latest page start.
        client.onPageStarted(activity.webView, HOME + "/gp/x", null);
        activity.ivLinkShare.performClick();
        activity.ivShare.performClick();
        assertEquals(View.GONE, activity.llShareText.getVisibility());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(HOME + "/gp/x", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void closeIconHidesOverlayAndMakesPageClickable() {
        client.onPageStarted(activity.webView, "https://amazon.in/", null);
        activity.ivProgressClose.performClick();
        assertEquals(View.GONE, activity.rlProgressLayout.getVisibility());
        assertTrue(activity.webView.isClickable());
    }

    @Test
    public void backGoesBackThenFinishes() {
        // Two entries, so the first back has a page to return to and the second has none.
        shadowWebView.pushEntryToHistory(HOME);
        shadowWebView.pushEntryToHistory(HOME + "/gp/x");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Back is consumed both times: first as a step back, which also updates the header, then
        // by finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(HOME, header());
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsItsCode() {
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", HOME);
        // The toast text is only the numeric code, not the description.
        assertEquals(String.valueOf(WebViewClient.ERROR_HOST_LOOKUP), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamToStringReadsWholeStreamOrNothing() throws Exception {
        // 1500 two-byte characters make 3000 bytes, so the text must be read whole and decoded
        // without splitting a character.
        String text = "ü".repeat(1500);
        assertEquals(text, WebViewActivity.StreamToString(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        // A null stream yields an empty string rather than an exception.
        assertEquals("", WebViewActivity.StreamToString(null));
    }

    @Test
    public void webViewReportsTouchesAndScrollsToCallbacks() {
        List<String> events = new ArrayList<>();
        ObservableScrollViewCallbacks callbacks = new ObservableScrollViewCallbacks() {
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                events.add(scrollY + " " + firstScroll + " " + dragging);
            }

            public void onDownMotionEvent() {
                events.add("down");
            }

            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                events.add("up " + scrollState);
            }
        };
        activity.webView.addScrollViewCallbacks(callbacks);
        touch(MotionEvent.ACTION_DOWN);
        // scrollVerticallyTo always keeps x at 0.
        activity.webView.scrollVerticallyTo(120);
        activity.webView.scrollVerticallyTo(150);
        touch(MotionEvent.ACTION_UP);
        activity.webView.scrollVerticallyTo(40);
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_CANCEL);
        touch(MotionEvent.ACTION_DOWN);
        activity.webView.scrollVerticallyTo(10);
        touch(MotionEvent.ACTION_UP);
        activity.webView.removeScrollViewCallbacks(callbacks);
        activity.webView.scrollVerticallyTo(0);

        // Down sets first-scroll and dragging, so 120 reports both as true and sets UP. 150
        // reports first-scroll as false, and up reports UP. 40, with no finger down, reports
        // dragging as false and sets DOWN. The next down resets the state to STOP, which cancel
        // reports. After the last down, 10 is again a first scroll; being below 40, it reports
        // DOWN on release. The removed listener misses the scroll to 0.
        assertEquals(Arrays.asList("down", "120 true true", "150 false true", "up UP",
                "40 false false", "down", "up STOP", "down", "10 true true", "up DOWN"), events);
        assertEquals(0, activity.webView.getCurrentScrollY());
    }

    private void touch(int action) {
        // Calls onTouchEvent directly, bypassing dispatch, with a zero-time event at (0, 0) that
        // carries only the action.
        activity.webView.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }
}
