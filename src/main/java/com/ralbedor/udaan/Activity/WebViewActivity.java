/*
 * Runs a store website inside a WebView and sends HTTP failures, crashes and repeated loads of the
 * same URL to a remote error-report service, keeping failed responses in a local database as well.
 * onCreate wires the views and listeners, reads the device ID, opens the database, applies WebView
 * settings, installs the activity as the default uncaught-exception handler and loads the home
 * URL. Each navigation passes through CustomWebViewClient, which counts repeats, sends bare
 * main-domain hosts to the store host and, below Android M, starts StatusCheckTask to fetch the
 * status separately. Page starts and Back both call setUrl, which sets the header and which
 * overlays show. loadedUrl, previousUrl, urlCount and the database objects are shared by the inner
 * classes and the activity.
 */
package com.ralbedor.udaan.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbedor.udaan.DB.DBHelper;
import com.ralbedor.udaan.DB.DBUtility;
import com.ralbedor.udaan.ErrorDetails;
import com.ralbedor.udaan.R;
import com.ralbedor.udaan.Response.GetApiResponse;
import com.ralbedor.udaan.Response.RequestAPI;
import com.ralbedor.udaan.Response.ServiceGenerator;
import com.ralbedor.udaan.Utility.ObservableWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebViewActivity extends AppCompatActivity implements Thread.UncaughtExceptionHandler {
    ImageView ivLinkShare,ivShare,ivProgressClose;
    LinearLayout llShareText,llButton,llGoToHome;
    RelativeLayout rlShareButtonLayout,rlProgressLayout,rlGoToHome;
    ProgressBar pbGray,pbHorizontal;

    Button btnDeals, btnShopByCategories;
    int count=0;
    private CountDownTimer mTimer;
    TextView tvHeader;
    ObservableWebView webView;
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    FileWriter fw=null;

    ArrayList<ErrorDetails> errorDetailsList=new ArrayList<>();
    DBHelper DBHelper;
    DBUtility DBUtility;
    String homeUrl = "https://store.amazon.in";
    /**
     * Last URL seen by shouldOverrideUrlLoading; together with urlCount it detects the same URL
     * being requested again and again.
     */
    String previousUrl = "";
    String dealsUrl = "https://store.amazon.in/gp/aw/gb/ref=navm_hdr_deals";
    String shopByCategoryUrl = "https://store.amazon.in/gp/site-directory/ref";

    File file;
    String filename;
    /**
     * loadedUrl is the URL that the share action sends and that crash reports carry; it is updated
     * on each override and each page start.
     */
    String loadedUrl,url1;
    int urlCount=0;
    /**
     * Device ID sent with every error report; it stays null until getAndroidId runs in onCreate.
     */
    String android_id;
    int time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setInitializer();
        setListeners();
        // Read here, before the page load below, so that reports sent from the first load onward
        // carry the ID.
        getAndroidId();

        DBUtility=new DBUtility();
        DBHelper=DBUtility.CreateErrorDB(this);
        errorDetailsList=DBUtility.GetDataList(DBHelper);

        // Settings are applied before the first loadUrl so that the home page already runs with
        // JavaScript and DOM storage.
        SetWebViewSettings();

        // The previous handler is stored before this activity sets itself as the handler for all
        // threads. After that, an uncaught exception from any thread comes here until onDestroy
        // puts the previous handler back.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        webView.loadUrl(homeUrl);
        loadedUrl = homeUrl;

        tvHeader.setText(loadedUrl);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new CustomWebChromeClient());
    }

    public static String StreamToString(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * Issues a separate plain GET to the URL on a background thread, apart from the WebView's own
     * load, and records the status it gets back. It is started only on devices below Android M,
     * where the WebView's HTTP-error callback does not exist; it was added in API 23.
     */
    private class StatusCheckTask extends AsyncTask<String, Void, String> {
        int errorCode;
        WebView webView;
        String requestUrl;
        public StatusCheckTask(WebView view, String url) {
            requestUrl = url;
            webView = view;
        }
        @Override
        protected String doInBackground(String... uri) {
            // A new client for each task; the finally block shuts its connection manager down on
            // every path, including the early returns.
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = null;

            try {
                HttpGet httpRequest = new HttpGet(requestUrl);
                response = httpclient.execute(httpRequest);

                errorCode = response.getStatusLine().getStatusCode();

                // The status is kept in errorCode and also turned into a string for onPostExecute.
                // 200 maps to "success", and other codes to their number as text. A network
                // failure or a URL that HttpGet cannot parse returns null, and nothing is recorded
                // for it.
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    //return "success" if page loads properly
                    return "success";
                }
                else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    //return error code if its 404, i.e. page not found.
                    return "404";
                }
                else {
                    //return error code of other type of error.
                    return String.valueOf(errorCode);
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if(result!=null) {
                // The cache is cleared for every result that carries a status, including success.
                webView.clearCache(true);
                // A 404 is saved locally and also reported as code "1".
                if (result.equals("404")) {
                    ErrorDetails errorDetails = new ErrorDetails();
                    errorDetails.setUrl(requestUrl);
                    errorDetails.setStatusCode(errorCode);

                    DBUtility.AddErrorInfoToDB(DBHelper, errorDetails);
                    sendErrorDetails("1", requestUrl);
                } else if(result.equals("success") || result.equals("204")) {
                    //Do Nothing
                } else {
                    // Any other status is only saved locally. Example: a 500 gives result "500",
                    // reaches this branch, is saved with code 500 and is not sent.
                    ErrorDetails errorDetails = new ErrorDetails();
                    errorDetails.setUrl(requestUrl);
                    errorDetails.setStatusCode(errorCode);

                    DBUtility.AddErrorInfoToDB(DBHelper, errorDetails);
                }
            }

        }
    }
    /**
     * JavaScript and DOM storage are turned on for the site, and pages loaded from file URLs get
     * no access to other files or origins.
     */
    private void SetWebViewSettings(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
    }

    private class CustomWebViewClient extends WebViewClient{

        /**
         * Example of the repeat count: the same URL passed four times in a row gives urlCount 0,
         * 1, 2, 3, so code "3" is first sent on the fourth call and again on each later repeat. A
         * different URL resets the count.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            loadedUrl = url;

            //Report a possible redirect loop when the same url is requested repeatedly
            if(previousUrl.equals(url)){
                urlCount++;
                if(urlCount > 2){
                    sendErrorDetails("3",url);
                }
            }else {
                urlCount = 0;
            }

            previousUrl = url;

            boolean isRedirect = false;

            //To redirect to store.amazon.in if domain is amazon.in
            Uri webUri = Uri.parse(url);
            // The first test is false for any of the four store or login hosts, so only the two
            // bare main-domain hosts are rewritten. Example: a link to the main domain with path
            // /x becomes the same link on the store host with path /x.
            if (!("www.store.amazon.in".equals(webUri.getHost()) ||
                    "store.amazon.in".equals(webUri.getHost()) ||
                    "www.store-login.amazon.in".equals(webUri.getHost()) ||
                    "store-login.amazon.in".equals(webUri.getHost()))
                    && ("www.amazon.in".equals(webUri.getHost()) || "amazon.in".equals(webUri.getHost()))){
                // Only the first match of the host text, the host itself, is swapped, so a path or
                // query that contains "amazon.in" stays as it is.
                String redirectUrl = webUri.toString().replaceFirst(Pattern.quote(webUri.getHost()), "store.amazon.in");
                view.loadUrl(redirectUrl);
                isRedirect = true;
            }else {
                // On Android M and later, onReceivedHttpError below records the failures instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    new StatusCheckTask(view, url).execute();
                }

                //For updating url when redirection is done
                tvHeader.setText(url);
            }

            // Returning true cancels the WebView's own load of the original URL, so only the
            // rewritten URL loads. Otherwise the decision is left to the superclass.
            return isRedirect || super.shouldOverrideUrlLoading(view,url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the numeric error code is shown to the user; it is not saved or reported.
            Toast.makeText(WebViewActivity.this, "" + errorCode, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            // Favicon requests are skipped so that their failures do not fill the database. This
            // callback can fire for any resource the page requests, not only the main document.
            if(!request.getUrl().toString().endsWith("/favicon.ico")) {
                ErrorDetails errorDetails = new ErrorDetails();
                errorDetails.setUrl(request.getUrl().toString());
                errorDetails.setStatusCode(errorResponse.getStatusCode());

                DBUtility.AddErrorInfoToDB(DBHelper, errorDetails);

                // A 404 is both saved and reported as code "1"; other codes are only saved.
                if (errorResponse.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    sendErrorDetails("1", request.getUrl().toString());
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Undoes the blocked clicks and overlay that setUrl applies to main-domain pages, and
            // hides the progress bar once loading ends.
            webView.setClickable(true);
            rlProgressLayout.setVisibility(View.GONE);
            pbHorizontal.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Page starts also cover loads that never pass through shouldOverrideUrlLoading, such
            // as loadUrl calls and server redirects, so loadedUrl tracks those too.
            loadedUrl = url;
            setUrl(url);
        }
    }

    private class CustomWebChromeClient extends WebChromeClient{

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The WebView reports progress from 0 to 100, which is passed straight to the
            // horizontal bar.
            pbHorizontal.setProgress(newProgress);
        }
    }

    /**
     * Must run after setContentView in onCreate, or every lookup finds no view.
     */
    private void setInitializer(){
        ivLinkShare=findViewById(R.id.ivLinkShare);
        ivShare = findViewById(R.id.ivShare);
        llShareText = findViewById(R.id.llShareText);
        rlShareButtonLayout = findViewById(R.id.rlShareButtonLayout);
        tvHeader = findViewById(R.id.tvHeader);
        webView = findViewById(R.id.webView);
        llButton = findViewById(R.id.llButton);
        rlProgressLayout = findViewById(R.id.rlProgressLayout);
        pbGray = findViewById(R.id.pbGray);
        llGoToHome = findViewById(R.id.llGoToHome);
        ivProgressClose = findViewById(R.id.ivProgressClose);
        rlGoToHome = findViewById(R.id.rlGoToHome);
        btnDeals = findViewById(R.id.btnDeals);
        btnShopByCategories = findViewById(R.id.btnShopByCategories);
        pbHorizontal = findViewById(R.id.pbHorizontal);
    }

    private void setListeners(){
        // The share icon toggles the panel that holds the share button.
        ivLinkShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llShareText.getVisibility() == View.VISIBLE){
                    llShareText.setVisibility(View.GONE);
                }else {
                    llShareText.setVisibility(View.VISIBLE);
                }
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llShareText.setVisibility(View.GONE);
                shareLink();
            }
        });

        llGoToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History is cleared before the home page is loaded.
                webView.clearHistory();
                webView.loadUrl(homeUrl);
            }
        });
        ivProgressClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the overlay makes the page clickable again without stopping the current
                // load.
                webView.setClickable(true);
                rlProgressLayout.setVisibility(View.GONE);
            }
        });

        btnDeals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(dealsUrl);
            }
        });

        btnShopByCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(shopByCategoryUrl);
            }
        });
    }

    /**
     * Hands the current URL to any app that accepts plain text through ACTION_SEND.
     */
    private void shareLink(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, loadedUrl);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    private void createFile(){
        filename = "webview";

        String fpath="/sdcard/"+filename+".txt";
        file=new File(fpath);
        if (!file.exists())
        {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            fw=new FileWriter(file.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reports code "2" with the last known URL and then passes the exception on to
     * mDefaultExceptionHandler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The report is sent asynchronously, so it may not finish if the handler it is passed to
        // ends the process.
        sendErrorDetails("2",loadedUrl);
        // There may be no earlier handler; in that case the exception stops here.
        if (mDefaultExceptionHandler != null) {
            mDefaultExceptionHandler.uncaughtException(t, e);
        }
    }

    @Override
    protected void onDestroy() {
        // The earlier handler is put back before the activity goes away, so later crashes are no
        // longer routed to a destroyed activity.
        Thread.setDefaultUncaughtExceptionHandler(mDefaultExceptionHandler);
        super.onDestroy();
    }

    /**
     * This runs for every page start and after Back. A URL without a host, such as about:blank,
     * counts as off the store.
     */
    private void setUrl(String url){
        // Makes three visibility decisions from the URL: the deals and category buttons, the
        // go-to-home bar, and the overlay that blocks clicks.
        Uri webUri = Uri.parse(url);

        tvHeader.setText(url);
        rlShareButtonLayout.setVisibility(View.VISIBLE);
        llShareText.setVisibility(View.GONE);

        if (url.equals(homeUrl) ||
                url.equals("https://store.amazon.in/") ||
                url.equals("https://store.amazon.in/b?ie=UTF8&node=7030111031") ||
                url.equals("http://store.amazon.in/b?ie=UTF8&node=7030111031") ||
                url.equals("http://store.amazon.in/ref=navm_hdr_logo") ||
                url.equals("http://store.amazon.in/b?ref%5F=navm%5Fhdr%5Flogo&ie=UTF8&node=7030111031") ||
                (url.indexOf("node=7030111031") != -1 && url.indexOf("https://store.amazon.in") != -1)) {
                llButton.setVisibility(View.VISIBLE);
            } else {
                llButton.setVisibility(View.GONE);
            }

            // The go-to-home bar is shown only when the host is off the store and login hosts.
            if ("www.store.amazon.in".equals(webUri.getHost()) ||
                    "store.amazon.in".equals(webUri.getHost()) ||
                    "www.store-login.amazon.in".equals(webUri.getHost()) ||
                    "store-login.amazon.in".equals(webUri.getHost())) {
                rlGoToHome.setVisibility(View.GONE);
            } else {
                rlGoToHome.setVisibility(View.VISIBLE);
            }

            // Pages on the bare main-domain hosts that still start loading, for example through a
            // redirect, get the overlay and lose clicks until onPageFinished or the close icon
            // restores them.
            if ("www.amazon.in".equals(webUri.getHost()) || "amazon.in".equals(webUri.getHost())) {
                webView.setClickable(false);
                rlProgressLayout.setVisibility(View.VISIBLE);
                pbHorizontal.setVisibility(View.GONE);
            } else {
                webView.setClickable(true);
                rlProgressLayout.setVisibility(View.GONE);
                pbHorizontal.setVisibility(View.VISIBLE);
            }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {

                case KeyEvent.KEYCODE_BACK:

                    // Back walks the WebView history first and finishes the activity only when
                    // there is nothing left to go back to.
                    if (webView.canGoBack()) {
                        webView.goBack();
                        // Refreshes the header and overlays right away; the next onPageStarted
                        // calls setUrl again for the page that actually loads.
                        setUrl(webView.getOriginalUrl());
                    } else {
                        finish();
                    }


                    // Returning true consumes Back so the default handling does not also run.
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        count = 0;
    }

    private void initTimer() {
        mTimer = new CountDownTimer(60 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                count++;
            }

            public void onFinish() {

            }
        }.start();
    }


    public void getAndroidId(){
        android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
    }

    /**
     * Codes sent from this class: "1" for a 404, "2" for an uncaught exception and "3" for a
     * repeated URL. A service is created on each call and the request is enqueued, so the method
     * returns at once.
     */
    public void sendErrorDetails( String errorCode, String url){

        RequestAPI api = ServiceGenerator.createService(RequestAPI.class);

        Call<GetApiResponse> errorReportCall =api.sendErrorReport(errorCode,android_id,url);
        errorReportCall.enqueue(new Callback<GetApiResponse>() {
            @Override
            public void onResponse(Call<GetApiResponse> call, Response<GetApiResponse> response) {
                try {
                    // Any code other than 1 shows the server's message. A missing body throws
                    // inside the try and is only logged.
                    if (response.body().getErr().getCode() != 1) {
                        Toast.makeText(WebViewActivity.this, response.body().getErr().getMsg(), Toast.LENGTH_LONG).show();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            // Network failures of the report itself are ignored and not retried.
            @Override
            public void onFailure(Call<GetApiResponse> call, Throwable t) {

            }
        });

    }

}
