/*
 * Checks how WebViewActivity stores and reports failed loads. Each test queues the error server's
 * JSON answer on a MockWebServer, feeds errors in through the activity's WebViewClient, and then
 * checks the form POST the server received and the rows kept in the error_info store. Requests are
 * read back in the order they arrived, so queued responses must match the order in which the app
 * calls out.
 */
package com.ralbedor.udaan.Activity;

import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.ralbedor.udaan.DB.DBUtility;
import com.ralbedor.udaan.ErrorDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {

    private final MockWebServer server = new MockWebServer();
    private WebViewActivity activity;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        server.start();
        // Must be set before the activity is built, so the Retrofit service it creates points at
        // this server's port.
        System.setProperty("api.base.url", server.url("/").toString());
        // This value comes back as device_id in every report body that assertReported checks.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebViewClient();
    }

    @After
    public void reset() throws Exception {
        server.shutdown();
        System.clearProperty("api.base.url");
        // An activity may install its own default crash handler; clearing it and the static
        // DBHelper keeps one test's state out of the next.
        Thread.setDefaultUncaughtExceptionHandler(null);
        DBUtility.DBHelper = null;
    }

    private void answer(int code, String msg) {
        // msg is spliced in unescaped, so it must contain no quote or backslash.
        server.enqueue(new MockResponse().setBody("{\"err\": {\"code\": " + code + ", \"msg\": \"" + msg + "\"}}"));
    }

    private void assertReported(String errorId, String url) throws Exception {
        // Waits up to five seconds because the report is sent from another thread.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/capture_error", request.getPath());
        // The url is form-encoded, so ':' becomes %3A and '/' becomes %2F.
        assertEquals("error_id=" + errorId + "&device_id=device-1&url="
                + URLEncoder.encode(url, StandardCharsets.UTF_8), request.getBody().readUtf8());
    }

    private List<ErrorDetails> stored() {
        return new DBUtility().GetDataList(DBUtility.DBHelper);
    }

    private void assertStored(int index, String url, int statusCode) {
        ErrorDetails row = stored().get(index);
        assertEquals(url, row.getUrl());
        assertEquals(statusCode, row.getStatusCode());
    }

    private void httpError(String url, int statusCode) {
        // Every method of this proxy returns the parsed Uri, so the code under test may only call
        // getUrl on it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        client.onReceivedHttpError(activity.webView, request,
                new WebResourceResponse("text/html", "UTF-8", statusCode, "Error", null, null));
    }

    @Test
    public void httpErrorsAreStoredAndA404Reported() throws Exception {
        // One answer is enough: the favicon 404 is neither stored nor reported, and the 503 is
        // stored but not sent, since the first request taken is the report for the last 404.
        answer(1, "ok");
        httpError("https://store.amazon.in/favicon.ico", 404);
        httpError("https://store.amazon.in/down", 503);
        httpError("https://store.amazon.in/missing", 404);

        assertEquals(2, stored().size());
        assertStored(0, "https://store.amazon.in/down", 503);
        assertStored(1, "https://store.amazon.in/missing", 404);
        assertReported("1", "https://store.amazon.in/missing");
        // A freshly built activity holds the two stored rows, so rows are loaded when the activity
        // is created.
        assertEquals(2, Robolectric.buildActivity(WebViewActivity.class).setup().get().errorDetailsList.size());
    }

    @Test
    public void belowApi23FollowedLinksAreCheckedByTheirStatus() throws Exception {
        // Below API 23 the activity checks a followed link's status itself; running AsyncTask work
        // inline lets that check finish inside followLink.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String missing = server.url("/missing").toString();
        server.enqueue(new MockResponse().setResponseCode(404));
        answer(1, "ok");
        followLink(missing);
        // The first request is the app's own fetch of the link, and the second is its report.
        assertEquals("/missing", server.takeRequest().getPath());
        assertReported("1", missing);

        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(204));
        server.enqueue(new MockResponse().setResponseCode(200));
        followLink(server.url("/broken").toString());
        followLink(server.url("/empty").toString());
        followLink(server.url("/fine").toString());
        // Nothing listens on port 1, and '|' is not legal in a URL; neither of these adds a row,
        // and neither do the 204 and 200 answers.
        followLink("http://localhost:1/");
        followLink("http://localhost:1/a|b");

        assertEquals(2, stored().size());
        assertStored(0, missing, 404);
        assertStored(1, server.url("/broken").toString(), 500);
    }

    private void followLink(String url) {
        client.shouldOverrideUrlLoading(activity.webView, url);
        // Runs the main-looper tasks the link check posted before the next link is followed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sameUrlFourTimesIsReportedWithCode3() throws Exception {
        answer(1, "ok");
        for (int i = 0; i < 4; i++) {
            // Four loads of one URL yield a single report with error_id 3, and no second report
            // arrives within 300 ms.
            client.shouldOverrideUrlLoading(activity.webView, "https://store.amazon.in/loop");
        }
        assertReported("3", "https://store.amazon.in/loop");
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void rejectedReportShowsTheServerMessage() throws Exception {
        answer(0, "Missing url");
        activity.sendErrorDetails("1", "https://store.amazon.in/x");
        assertReported("1", "https://store.amazon.in/x");
        // The answer arrives through Retrofit's callback, posted to the main looper from another
        // thread, so this polls up to 100 rounds of 20 ms (two seconds), idling the looper each
        // round.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Missing url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uncaughtExceptionOnAnotherThreadIsReportedWithCode2AndPassedOn() throws Exception {
        answer(1, "ok");
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before the activity below is built, so this is the handler the crash is passed
        // on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        Robolectric.buildActivity(WebViewActivity.class).setup();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        thread.start();
        thread.join();
        // The crash report carries error_id 2 and the home page URL.
        assertReported("2", "https://store.amazon.in");
        assertEquals("crash", passedOn.get(0).getMessage());
    }

    @Test
    public void errorStoreAddsListsUpdatesAndDeletesRows() {
        DBUtility dbUtility = new DBUtility();
        ErrorDetails errorDetails = new ErrorDetails();
        errorDetails.setUrl("https://store.amazon.in/a");
        errorDetails.setStatusCode(500);
        assertTrue(dbUtility.AddErrorInfoToDB(DBUtility.DBHelper, errorDetails) > 0);
        errorDetails.setUrl("https://store.amazon.in/b");
        // The same object is inserted again after its url changes, which gives two rows.
        dbUtility.AddErrorInfoToDB(DBUtility.DBHelper, errorDetails);

        errorDetails.setStatusCode(404);
        // Only the row whose url matches the object's url changes, as row 0 keeps its 500.
        dbUtility.UpdateErrorDetailsTable(DBUtility.DBHelper, errorDetails);
        assertStored(0, "https://store.amazon.in/a", 500);
        assertStored(1, "https://store.amazon.in/b", 404);

        dbUtility.ClearErrorInfoTable(DBUtility.DBHelper);
        assertTrue(stored().isEmpty());
        // Fails if any cursor opened by these calls was left unclosed for the close guard to find.
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> e.getMessage().contains("Cursor.close")));
    }
}
