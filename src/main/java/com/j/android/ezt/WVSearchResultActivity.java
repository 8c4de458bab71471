/*
 * Shows torrent search result pages in a WebView. Pages on the app's own host, or on whitelisted
 * URLs, stay inside the view, and other links go to an outside app. onCreate checks the network
 * and the incoming URI, then sets up the WebView, a JavaScript bridge and a fullscreen-video
 * chrome client before loading the page and the ads. Requests under the search path are fetched
 * with OkHttp using signed headers, and the result is fed back to the WebView. Each page start
 * sets pageUrl, shows a progress dialog and counts toward an interstitial ad. Page scripts reach
 * the activity through JsBridge, and dialog buttons come back through the DialogListener
 * callbacks, where the fragment tag that is present picks the action.
 */
package com.j.android.ezt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.j.android.ezt.core.utils.Utils;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.AdHelper;
import unnamed.AdManager;
import unnamed.AdSettings;
import unnamed.AppUtils;
import unnamed.Constants;
import unnamed.DialogFactory;
import unnamed.EventParams;
import unnamed.Hashing;
import unnamed.ProgressDialogFragment;

/**
 * The Unity Ads listener callbacks are all empty; ads are shown through AdManager. The
 * DialogListener methods get the purchase dialog's button clicks.
 */
public class WVSearchResultActivity extends AppCompatActivity implements IUnityAdsListener
, DialogFactory.DialogListener {

    /**
     * Set by openUrl just before its confirm dialog is shown, and read in onPositiveClicked. It
     * starts as an empty string, so Uri.parse never gets null.
     */
    private String pendingUrl = "";
    // The page now shown; the bridge answers only the app's own sites (host.example and its web
    // search), not whitelisted outside ones.
    private volatile String pageUrl;
    /**
     * Client ad configuration read in onCreate and handed to AdManager.
     */
    private AdSettings adSettings;

    private Toolbar toolbar;
    VideoEnabledWebView webView;
    AppBarLayout appBarLayout;
    /**
     * Swaps the page layout for a video layout when a video goes fullscreen; built in
     * initChromeClient.
     */
    private VideoEnabledWebChromeClient chromeClient;

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wvsearch_result);
        Utils.showColoredStatusBar_KitKat(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_search_torrent));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);

        // With no active network the activity finishes before any ad SDK or WebView setup. The
        // return is needed because finish() does not stop the rest of onCreate.
        if (isNetworkAvailable(this) == false) {
            showToast(this, getString(R.string.toast_internet_missing));
            finish();
            return;
        }

        // Ads
        adSettings = AppUtils.Config.getClientInfo(this);

        // Init unity ads
        UnityAds.initialize(this, getString(R.string.unity_ad_id), this);

        // Analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // Get url from intent
        Intent appLinkIntent = getIntent();
        Uri appLinkData = null;
        // A URI carried as intent data wins over the "uri" extra when both are set.
        if (appLinkIntent.getData() != null) {
            appLinkData = appLinkIntent.getData();
        } else {
            appLinkData = appLinkIntent.getParcelableExtra("uri");
        }

        // Pages outside the app's own site open in the browser
        if (!isAppUrl(appLinkData.toString())) {
            // Only non-app URLs get here. The activity finishes right away so it does not stay
            // open with an empty screen.
            startActivity(new Intent(Intent.ACTION_VIEW, appLinkData));
            finish();
            return;
        }

        // Setup web view
        webView = (VideoEnabledWebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JsBridge under the name "tsWebview". On Android these calls run on a
        // WebView background thread, not on the UI thread.
        webView.addJavascriptInterface(new JsBridge(this), "tsWebview");
        
        SearchWebViewClient webViewClient = new SearchWebViewClient();
        webView.setWebViewClient(webViewClient);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Below API 19 the database path is set to the app's own databases directory; on newer
        // levels the WebView handles it.
        if (Build.VERSION.SDK_INT < 19) {
            webView.getSettings().setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }

        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 third-party cookies are off by default, so they are turned on here for
            // this WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The app cache is kept in the app's cache directory. LOAD_DEFAULT serves from the cache
        // according to the HTTP cache headers.
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getCacheDir().getPath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Must run after webView is assigned, because the chrome client is built around it.
        initChromeClient();

        // Load web view
        webView.loadUrl(appLinkData.toString());

        // Ad
        adManager = new AdManager(adSettings,
                WVSearchResultActivity.this,
                getString(R.string.ironsource_app_key),
                analytics);
        // Page callbacks from loadUrl are posted to the main thread, so they arrive after onCreate
        // returns, by which time adManager and adHelper are set.
        adHelper = new AdHelper(this);
        adHelper.init();
    }

    class SearchWebViewClient extends WebViewClient {
        /**
         * Uses the same host that isAppUrl checks. The match is a plain-http prefix that stops at
         * "/web/s", so a path such as /web/search also matches, while an https URL to that host is
         * not intercepted.
         */
        private final String searchPrefix =
                String.format("%s/web/s", "http://host.example");

        private SearchWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            // Returning false lets the WebView load the URL itself. Returning true cancels the
            // in-view load once the URL has been handed to an outside app.
            if (isAppUrl(url)) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    AppUtils.logError(ex);
                }

                return true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // shouldInterceptRequest runs off the UI thread, which is why loadSearchResponse may
            // make a blocking OkHttp call here.
            if (url.startsWith(searchPrefix)) {
                return loadSearchResponse(url);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set first, so the isOwnPage checks in the bridge always refer to the page that is
            // now loading.
            pageUrl = url;
            // showProgress does nothing while a dialog is already up, so redirects that fire
            // onPageStarted twice still give one dialog.
            showProgress();
            trackUrl(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The toolbar keeps the search title, or the previous title, when the page has no
            // title or an empty one.
            String title = view.getTitle();
            if (toolbar != null && title != null && !title.isEmpty()) {
                toolbar.setTitle(title);
            }
            super.onPageFinished(view, url);
            hideProgress();
        }

        /**
         * Fetches the search URL itself so it can add identifying headers. Any exception returns
         * null, and the WebView then loads the URL the normal way without those headers.
         */
        private WebResourceResponse loadSearchResponse(String url) {
            try {
                String path = Uri.parse(url).getPath();
                OkHttpClient client = AppUtils.http;

                String id = AppUtils.Config.getClientId(WVSearchResultActivity.this);

                // The hashed input joins the client id, path, 1051 and the secret key as
                // "id;path;1051:key". For example, id "abc" with path "/web/s" gives
                // "abc;/web/s;1051:" followed by the key.
                String hash = Hashing.hash(String.format("%s;%s;%s:%s",
                        id,
                        path,
                        1051,
                        Constants.SECRET_KEY));

                // The header name is the client id itself and its value is the hash. The path and
                // user token go in separate headers, and execute() blocks until the response
                // arrives.
                Response response = client.newCall(new Request.Builder()
                        .url(url.trim())
                        .header(id, hash)
                        .header("path", path)
                        .header("token", AdHelper.getUserToken())
                        .build()).execute();

                // The MIME type is null. The encoding comes from the content-encoding header, or
                // "utf-8" when that header is absent. The status code and other headers are not
                // passed on, so an error body is shown like a normal page.
                return new WebResourceResponse(null,
                        response.header("content-encoding", "utf-8"), response.body().byteStream());
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Any script on the page now in the WebView can call these methods. Only getInfo and openUrl
     * first check isOwnPage.
     */
    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String s) {
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void showBuyPro(String reason) {
            // startPaymentSetup swaps a null or empty reason for the default purchase message.
            startPaymentSetup(reason);
        }

        @JavascriptInterface
        public void showAds() {
            // adManager is only set at the end of onCreate, hence the null check.
            if (adManager != null) {
                adManager.showAd(adHelper);
            }
        }

        @JavascriptInterface
        public void showAdsWithUrl(String url) {
            // Counts toward the ad interval and logs an event just as a page start does, but with
            // no navigation.
            trackUrl(url);
        }

        @JavascriptInterface
        public String getInfo() {
            // Returns null unless the current page is the app host over http or the search host
            // over https.
            if (!isOwnPage()) {
                return null;
            }
            try {
                // Six pipe-separated fields in a fixed order: client id, a fixed package-style
                // string, 1051, the user token, the literal false and the app version code.
                return String.format("%s|%s|%s|%s|%s|%s",
                        AppUtils.Config.getClientId(context),
                        "com.jhp.a.tx",
                        1051,
                        AdHelper.getUserToken(),
                        false,
                        AppUtils.instance.getVersionCode(WVSearchResultActivity.this));
            } catch (Exception ex) {
                // On failure the caller gets the exception message in place of the data, which may
                // itself be null.
                return ex.getMessage();
            }
        }

        @JavascriptInterface
        public void showDialog(String message) {
            // Tagged TAG_DIALOG, a tag onPositiveClicked does not look for, so confirming this
            // dialog triggers nothing here.
            DialogFactory.create(getString(R.string.dialog_title_recheck),
                    message, 0,
                    getString(R.string.dialog_btn_ok),
                    "",
                    null,
                    null)
                    .show(getFragmentManager(), "TAG_DIALOG");
        }

        @JavascriptInterface
        public void openUrl(String message, String url) {
            if (!isOwnPage()) {
                return;
            }
            // Stored before the dialog is shown. A second openUrl call before the user confirms
            // overwrites the URL the first dialog was about.
            pendingUrl = url;
            DialogFactory.create(getString(R.string.dialog_title_recheck),
                    message, 0,
                    getString(R.string.dialog_btn_ok),
                    getString(R.string.dialog_btn_cancel),
                    null,
                    null)
                    .show(getFragmentManager(), "TAG_OPEN_URL");
        }
    }

    /**
     * Null means no progress dialog is showing; showProgress and hideProgress both keep this rule.
     */
    private ProgressDialogFragment progressDialog;

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment
                    .newInstance(R.string.title_progress, null, 0, true, true);
            progressDialog.show(getFragmentManager(), "");
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            try {
                // dismiss can throw when the fragment state is already saved. The error is ignored
                // and the field is still reset, so the next page start can show a new dialog.
                progressDialog.dismiss();
            } catch (Exception ex) {

            }
        }
        progressDialog = null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Pauses the WebView so playing media stops before the search screen opens.
        webView.onPause();
        openSearchActivity();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first, and only leaves for the search screen once there
        // is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.onPause();
            openSearchActivity();
        }
    }

    private void trackUrl(String url) {
        try {
            // Show fullscreen if counter reach a value
            AppUtils.instance.adCounter++;
            if (AppUtils.instance.adCounter != 0
                    && AppUtils.instance.adCounter % AppUtils.instance.adInterval == 0) {
                adManager.showAd(adHelper);
            }

            // Track event
            if (url.contains("http://host.example")) {
                Bundle eventValues = new EventParams.EventParamsBuilder(this, analytics)
                        .param("url", url)
                        .build()
                        .toBundle();
                analytics.logEvent("IN_WEBVIEW", eventValues);
            } else {
                Bundle eventValues = new EventParams.EventParamsBuilder(this, analytics)
                        .param("url", url)
                        .build()
                        .toBundle();
                analytics.logEvent("LINK_OUT", eventValues);
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to adHelper, for example when returning from the checkout flow that
        // showCheckout starts.
        this.adHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only for http URLs whose host matches exactly, ignoring case; everything else,
     * including https to that host, depends on the whitelist.
     */
    private boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if ("http".equalsIgnoreCase(uri.getScheme())
                && "host.example".equalsIgnoreCase(uri.getHost())) {
            return true;
        }
        return AppUtils.instance.isWhitelisted(url);
    }

    private boolean isOwnPage() {
        // String.valueOf turns a null pageUrl into "null", which parses with no scheme, so the
        // check is false before the first page start.
        Uri uri = Uri.parse(String.valueOf(pageUrl));
        // && binds tighter than ||, so this accepts exactly two scheme and host pairs.
        return "http".equalsIgnoreCase(uri.getScheme()) && "host.example".equalsIgnoreCase(uri.getHost())
                || "https".equalsIgnoreCase(uri.getScheme()) && "search.example".equalsIgnoreCase(uri.getHost());
    }

    private boolean isNetworkAvailable(Activity context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that there is an active network, not that it is connected.
        return cm.getActiveNetworkInfo() != null;
    }

    private void showToast(Activity context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    private AdManager adManager;
    private AdHelper adHelper;

    private void initChromeClient() {
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

        chromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, webView) {
            // Left empty because loading progress is shown by the dialog tied to page start and
            // finish.
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }
        };

        chromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.OnToggledFullscreenListener() {
            @Override
            public void onToggledFullscreen(boolean fullscreen) {
                // Fullscreen video makes the app bar invisible (it keeps its layout space), adds
                // the fullscreen and keep-screen-on window flags and dims the system bars. Leaving
                // fullscreen undoes each step.
                if (fullscreen) {
                    if (appBarLayout != null) {
                        appBarLayout.setVisibility(View.INVISIBLE);
                    }
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();

                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);

                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    if (appBarLayout != null) {
                        appBarLayout.setVisibility(View.VISIBLE);
                    }
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();

                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);

                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Passing this as the listener sends the purchase and restore clicks to onPositiveClicked and
     * onNegativeClicked. The TAG_CHECK_OUT tag is how onPositiveClicked recognizes this dialog.
     */
    private void startPaymentSetup(String reason) {
        try {
            DialogFactory.create(getString(R.string.title_purchase),
                    reason == null || reason.isEmpty() ?
                            getString(R.string.message_buy_reason_default) : reason, 0,
                    getString(R.string.dialog_btn_purchase),
                    getString(R.string.dialog_btn_restore),
                    null,
                    this)
                    .show(getFragmentManager(), "TAG_CHECK_OUT");

            Bundle eventValues = new EventParams.EventParamsBuilder(
                    this, analytics).build().toBundle();
            analytics.logEvent("PAYMENT_SETUP", eventValues);

            AppUtils.FetchTask task = new AppUtils.FetchTask();
            // Runs on the thread pool so the activity does not wait. It is given a "---"-joined
            // string of client id, action name, an empty field and 1051, plus a separate code
            // string.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    String.format("%s---%s---%s---%s",
                            AppUtils.Config.getClientId(this),
                            "paymentSetup", "", 1051),
                    "999008");
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onPositiveClicked(View view) {
        // Positive clicks are routed by which tagged dialog fragment is found. The checkout tag is
        // checked first, so it wins if both are present.
        if (getFragmentManager() != null
                && getFragmentManager().findFragmentByTag("TAG_CHECK_OUT") != null) {

            adHelper.showCheckout();
        } else if (getFragmentManager() != null
                && getFragmentManager().findFragmentByTag("TAG_OPEN_URL") != null) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The TAG_OPEN_URL check means openUrl has run, so pendingUrl holds the URL that was
            // last requested.
            intent.setData(Uri.parse(pendingUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                AppUtils.logError(ex);
            }

            Bundle eventValues = new EventParams.EventParamsBuilder(
                    this, analytics)
                    .param("url", pendingUrl)
                    .build()
                    .toBundle();
            // Logged even when no app could open the URL.
            analytics.logEvent("WEB_URL", eventValues);
        }
    }

    @Override
    public void onNegativeClicked(View view) {

    }

    @Override
    public void onNeutralClicked(View view) {

    }

    private void openSearchActivity() {
        // ACTION_MAIN with the launcher category opens the search screen the same way the launcher
        // would.
        Intent mainIntent = new Intent(this, SearchTorrentActivity.class);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(mainIntent);
    }

    @Override
    public void onUnityAdsReady(String zoneId) {

    }

    @Override
    public void onUnityAdsStart(String zoneId) {

    }

    @Override
    public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {

    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {

    }
}
