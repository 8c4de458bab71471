/*
 * Robolectric tests of WVSearchResultActivity: loading by intent data or a uri extra, keeping
 * other hosts out of the WebView, serving signed search pages that the app fetches itself, the
 * tsWebview JavaScript bridge, back and up navigation, and full-screen video. open builds a fresh
 * activity and stores it in web, and view, client, bridge, shown, press and started all read that
 * field, so they only make sense after open.
 */
package com.j.android.ezt;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Scanner;

import billing.BillingService;
import stubserver.SearchServer;
import unnamed.AppUtils;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewTest extends AppTest {
    /**
     * Holds the activity that open built most recently, and each open replaces it.
     */
    private WVSearchResultActivity web;

    private WVSearchResultActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, and idle() then runs
        // whatever those steps posted.
        web = Robolectric.buildActivity(WVSearchResultActivity.class, intent).setup().get();
        idle();
        return web;
    }

    private WVSearchResultActivity open(String url) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private ShadowWebView view() {
        return shadowOf(web.webView);
    }

    private WebViewClient client() {
        return view().getWebViewClient();
    }

    private WVSearchResultActivity.JsBridge bridge() {
        return (WVSearchResultActivity.JsBridge) view().getJavascriptInterface("tsWebview");
    }

    private AlertDialog shown(String tag) {
        // The activity uses the framework fragment manager. A tag with no fragment makes this
        // throw instead of returning null.
        return (AlertDialog) ((android.app.DialogFragment) web.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void press(String tag) {
        shown(tag).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Intent started() {
        // Each call takes the next started intent off Robolectric's queue, so null means nothing
        // new has started since the last call.
        return shadowOf(web).getNextStartedActivity();
    }

    @Test
    public void mainScreenSearchOpensInTheWebViewAndNoNetworkCloses() {
        SearchServer.settings.getAsJsonObject("notification").addProperty("limit", 9);
        start();
        submit("night train");
        Intent intent = nextStarted();
        assertEquals(WVSearchResultActivity.class.getName(), intent.getComponent().getClassName());
        // The WebView must load exactly the URL carried in the intent data.
        assertEquals(intent.getDataString(), shadowOf(open(intent).webView).getLastLoadedUrl());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, opening must finish the activity and show a toast instead of
        // loading.
        assertTrue(open(intent).isFinishing());
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appAndWhitelistedUrlsLoadOthersGoToTheBrowser() {
        start();
        for (String url : new String[]{"http://host.example/news", "https://search.example/web/s/x"}) {
            // A URL may also arrive as a uri extra with no intent data.
            open(new Intent().putExtra("uri", Uri.parse(url)));
            assertEquals(url, view().getLastLoadedUrl());
        }
        String outside = "http://host.example.evil.example/";
        // This host only begins with host.example, so it must not count as the app's host: the
        // activity finishes and passes the URL on to another activity.
        assertTrue(open(outside).isFinishing());
        assertEquals(outside, started().getDataString());
    }

    @Test
    public void signedSearchPageIsFetchedByTheAppAndHandedToTheWebView() throws Exception {
        open("http://host.example/news");
        WebResourceResponse response = client().shouldInterceptRequest(web.webView,
                "http://host.example/web/s/night%20train/1051/c/k?s=wv&token=free");
        String page = new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
        // SearchServer takes the title from the decoded path split at /, where the fourth part is
        // night train, and answers 403 unless the request carries matching signature and path
        // headers, so this also checks how the app signs the request.
        assertTrue(page, page.contains("<title>night train</title>") && page.contains("Night Train 2024 1080p"));
        // Any other page gets null, and the WebView loads it itself.
        assertNull(client().shouldInterceptRequest(web.webView, "http://host.example/news"));
    }

    @Test
    public void javascriptBridgeAnswersThePage() throws Exception {
        AppUtils.Config.hosts = java.util.Arrays.asList("search.example", "partner.example");
        String searchPage = "https://search.example/web/s/x/1051/c/k?s=wv&token=free";
        open(searchPage);
        WVSearchResultActivity.JsBridge js = bridge();
        // While the started page is on partner.example, the bridge ignores openUrl and getInfo
        // returns null, even though that host is listed. Only after the search page starts does
        // the bridge answer.
        client().onPageStarted(web.webView, "https://partner.example/page", null);
        js.openUrl("go?", "http://other.example/page");
        idle();
        assertNull(js.getInfo());
        assertNull(web.getFragmentManager().findFragmentByTag("TAG_OPEN_URL"));
        client().onPageStarted(web.webView, searchPage, null);
        js.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        js.showAds();
        js.showAdsWithUrl("http://other.example/");
        // Together the two ad calls leave exactly one entry in UnityAds.shown, and the last
        // analytics event carries the given URL.
        assertEquals(1, UnityAds.shown.size());
        java.util.List<java.util.Map.Entry<String, android.os.Bundle>> events = FirebaseAnalytics.getInstance(null).events;
        assertEquals("http://other.example/", events.get(events.size() - 1).getValue().getString("url"));
        // The info is six fields joined by |: the client id, a run of word characters or dots,
        // 1051, free, false and 1051.
        assertTrue(js.getInfo(), js.getInfo().matches(AppUtils.Config.getClientId(web) + "\\|[\\w.]+\\|1051\\|free\\|false\\|1051"));
        js.showBuyPro("");
        idle();
        assertEquals("Buy pro to remove the ads.", ((android.widget.TextView) shown("TAG_CHECK_OUT").findViewById(android.R.id.message)).getText().toString());
        press("TAG_CHECK_OUT");
        // Pressing the positive button on the buy-pro dialog starts exactly one checkout in
        // BillingService.
        assertEquals(1, BillingService.checkouts);
        js.showDialog("note");
        idle();
        assertTrue(shown("TAG_DIALOG").isShowing());
        js.openUrl("go?", "http://other.example/page");
        idle();
        // On the search page, openUrl only shows a confirmation, and nothing starts until its
        // positive button is pressed.
        assertNull(started());
        press("TAG_OPEN_URL");
        assertEquals("http://other.example/page", started().getDataString());
    }

    @Test
    public void navigationKeepsAppPagesAndGoesBackThenToSearch() {
        open("http://host.example/news");
        // true means the WebView does not load the URL itself, and another activity opens it
        // instead.
        assertTrue(client().shouldOverrideUrlLoading(web.webView, "http://other.example/x"));
        assertEquals("http://other.example/x", started().getDataString());
        assertFalse(client().shouldOverrideUrlLoading(web.webView, "http://host.example/y"));
        view().pushEntryToHistory("http://host.example/news");
        view().pushEntryToHistory("http://host.example/y");
        client().onPageStarted(web.webView, "http://host.example/y", null);
        idle();
        // A dialog fragment shows from onPageStarted until onPageFinished removes it, and the
        // toolbar then takes the WebView's title.
        assertTrue(((android.app.DialogFragment) web.getFragmentManager().findFragmentByTag("")).getDialog().isShowing());
        client().onPageFinished(web.webView, "http://host.example/y");
        idle();
        assertNull(web.getFragmentManager().findFragmentByTag(""));
        assertEquals(web.webView.getTitle(), ((Toolbar) web.findViewById(R.id.toolbar)).getTitle().toString());
        web.onBackPressed();
        // With two history entries, the first back goes back inside the WebView and starts
        // nothing, and the second back must open SearchTorrentActivity.
        assertEquals(1, view().getGoBackInvocations());
        assertNull(started());
        web.onBackPressed();
        assertEquals(SearchTorrentActivity.class.getName(), started().getComponent().getClassName());
        web.onSupportNavigateUp();
        assertEquals(SearchTorrentActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void fullScreenVideoSwapsThePageAndBack() {
        open("http://host.example/news");
        boolean[] hidden = {false};
        View video = new View(web);
        // The lambda serves as the CustomViewCallback, and the one-element array lets it record
        // the call, since a lambda can only capture effectively final locals.
        view().getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup videoLayout = (ViewGroup) web.findViewById(R.id.videoLayout);
        int flags = FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON;
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, web.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(View.INVISIBLE, web.appBarLayout.getVisibility());
        // Masking with both flags checks that each one is set, whatever other window flags are on.
        assertEquals(flags, web.getWindow().getAttributes().flags & flags);
        view().getWebChromeClient().onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, web.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(View.VISIBLE, web.appBarLayout.getVisibility());
        assertEquals(0, web.getWindow().getAttributes().flags & flags);
    }
}
