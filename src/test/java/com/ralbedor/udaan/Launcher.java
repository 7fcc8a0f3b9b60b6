package com.ralbedor.udaan;

import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralbedor.udaan.Activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric, as Android does from the manifest's launcher entry, and prints
 * what the screen shows: mvn -q test -Dtest=Launcher
 * With -Dhttp404=URL it then hands the app a 404 for that URL, as the browser engine would, so
 * that the app logs it and reports it to the error server at -Dapi.base.url.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws InterruptedException {
        // A device has an ANDROID_ID; Robolectric's host has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
        // setup runs create, start and resume, as a launch does.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Header: " + ((TextView) activity.findViewById(R.id.tvHeader)).getText());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (int id : new int[]{R.id.rlShareButtonLayout, R.id.llShareText, R.id.llButton,
                R.id.rlGoToHome, R.id.rlProgressLayout}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + " visible: "
                    + (activity.findViewById(id).getVisibility() == View.VISIBLE));
        }

        // Without -Dhttp404, only the screen state is printed.
        String url = System.getProperty("http404");
        if (url != null) {
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
            shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request,
                    new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
            // The report is sent on another thread and its answer is posted to the main looper.
            // Waiting 2 s and then idling lets the toast show; a slower server leaves the toast
            // null.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Reported 404 for " + url + "; toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
