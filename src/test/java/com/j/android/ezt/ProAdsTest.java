/*
 * Covers the pro purchase and ad paths from start to finish. These include the buy-pro menu and
 * its payment dialog, and a held purchase token changing the title, logo and menu at launch or on
 * resume. They also cover ad frequency for searches, scrolls and web pages, the notification flags
 * that stop ads or tracking, and the analytics events and user properties a search sends. Each
 * test sets server or billing state first and then launches, so the app reads that state while
 * starting.
 */
package com.j.android.ezt;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import billing.BillingService;
import stubserver.SearchServer;
import unnamed.AppUtils;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProAdsTest extends AppTest {
    private Toolbar bar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /**
     * Later matches overwrite found, so this returns the last event with that name, or null when
     * none was logged.
     */
    private static Bundle event(String name) {
        Bundle found = null;
        for (Map.Entry<String, Bundle> e : FirebaseAnalytics.getInstance(null).events) {
            found = e.getKey().equals(name) ? e.getValue() : found;
        }
        return found;
    }

    private String cid() {
        return AppUtils.Config.getClientId(activity);
    }

    @Test
    public void buyProMenuOpensPaymentDialogWhoseCheckoutLeavesAppFreeAndAHeldPurchaseShowsAtLaunch() {
        start();
        menu(R.id.action_buy_pro);
        assertEquals("Go pro: no ads, pro results and subtitles.", message("TAG_CHECK_OUT"));
        click("TAG_CHECK_OUT", BUTTON_POSITIVE);
        // Without a paymentUrl the positive button starts no activity; it counts one checkout and
        // the app stays free.
        assertNull(nextStarted());
        assertEquals(1, BillingService.checkouts);
        assertTrue(menuItem(R.id.action_buy_pro).isVisible());
        assertEquals("Search torrent", bar().getTitle().toString());
        // The token is read at launch, so only the following start shows the pro title and hides
        // the menu item.
        BillingService.setPurchaseToken("pro-token-1");
        start();
        assertFalse(menuItem(R.id.action_buy_pro).isVisible());
        assertEquals("Pro Search", bar().getTitle().toString());
    }

    @Test
    public void paymentUrlWinsOverCheckout() {
        // A paymentUrl in the notification makes the same button open that link and skip the
        // checkout.
        notification().addProperty("paymentUrl", "http://host.example/pay");
        start();
        menu(R.id.action_buy_pro);
        click("TAG_CHECK_OUT", BUTTON_POSITIVE);
        assertEquals("http://host.example/pay", nextStarted().getDataString());
        assertEquals(0, BillingService.checkouts);
    }

    @Test
    public void paidShowsOnResumeThenSearchesSendTokenWithoutAds() {
        start();
        BillingService.setPurchaseToken("pro-token-1");
        assertTrue(menuItem(R.id.action_buy_pro).isVisible());
        assertNull(bar().getLogo());
        // A token set after launch changes nothing until the activity pauses and resumes.
        controller.pause().resume();
        assertFalse(menuItem(R.id.action_buy_pro).isVisible());
        assertEquals("Pro Search", bar().getTitle().toString());
        assertNotNull(bar().getLogo());
        // Four searches reach the count at which a free user sees the first ad, yet none shows for
        // pro.
        for (int i = 0; i < 4; i++) {
            submit("harbour remastered");
        }
        assertEquals("pro-token-1", FirebaseAnalytics.getInstance(null).userProperties.get("token"));
        assertTrue(UnityAds.shown.isEmpty());
        // The first harbour result asks a free user to pay; for pro it opens the options dialog.
        list().getChildAt(0).performClick();
        idle();
        assertNotNull(dialog("TAG_TORRENT_OPTION"));
    }

    @Test
    public void adOnEveryRoundTripthCountedRequestBySearchOrScroll() throws Exception {
        start();
        String shown = "";
        // Each digit is the ad count after one step. Searches one to three show none, and the
        // scroll, as the fourth counted request, shows the first ad. The seventh request shows the
        // second ad, three requests later.
        for (int i = 0; i < 7; i++) {
            if (i == 3) {
                // Without aging, the load-more throttle would ignore the scroll, and the scroll
                // would not count as a request.
                age();
                list().scrollBy(0, 5000);
                idle();
                // Confirms that the scroll really loaded more rows.
                assertEquals(12, list().getAdapter().getItemCount());
            } else {
                submit("linux mint");
            }
            shown += UnityAds.shown.size();
        }
        assertEquals("0001112", shown);
        assertEquals("interstitial", UnityAds.shown.get(0));
        assertEquals("unity", event("AD_LOAD").getString("network"));
    }

    @Test
    public void serverProStopsAds() {
        // The notification's pro flag alone stops ads, without any purchase token.
        notification().addProperty("pro", true);
        start();
        for (int i = 0; i < 4; i++) {
            submit("linux mint");
        }
        assertTrue(UnityAds.shown.isEmpty());
    }

    @Test
    public void webViewShowsAdEveryAdIntervalthPage() {
        notification().addProperty("limit", 100);
        start();
        submit("linux mint");
        // The search opened the web results activity; its intent is replayed into a newly built
        // one.
        WebView web = (WebView) Robolectric.buildActivity(WVSearchResultActivity.class, nextStarted())
                .setup().get().findViewById(R.id.webView);
        // Completes the initial page load through the client callbacks before the counted loads
        // begin.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        String shown = "";
        for (int i = 0; i < 5; i++) {
            web.loadUrl("http://host.example/web/s/p" + i);
            idle();
            shown += UnityAds.shown.size();
        }
        // Of five page loads only the fifth shows an ad, and IN_WEBVIEW holds the last URL.
        assertEquals("00001", shown);
        assertEquals("http://host.example/web/s/p4", event("IN_WEBVIEW").getString("url"));
    }

    @Test
    public void searchReachesAnalyticsAndTracking() {
        start();
        submit("linux mint");
        Bundle search = event("SEARCH");
        // The first search logs page "0" together with the query and the client id.
        assertEquals("linux mint 0 " + cid(), search.getString("query") + " " + search.getString("page") + " " + search.getString("cid"));
        Map<String, String> user = FirebaseAnalytics.getInstance(null).userProperties;
        // A free user has the token property "free".
        assertEquals("free " + cid(), user.get("token") + " " + user.get("clientId"));
        // The tracked entry joins the client id and the "free" token.
        assertTrue(SearchServer.tracked.contains("999002 " + cid() + "---free---1"));
    }

    @Test
    public void noTrackingWhenNotificationTurnsItOff() {
        // With track set to false no entry is recorded, though the search still runs.
        notification().addProperty("track", false);
        start();
        submit("linux mint");
        assertTrue(SearchServer.tracked.isEmpty());
    }

    @Test
    public void installCheckShowsNonCancelableDialogOpeningStoreListing() {
        open();
        // Back presses and outside taps can't dismiss the install check; only its button does.
        assertFalse(((DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG_INSTALL_PLAYSTORE")).isCancelable());
        click("TAG_INSTALL_PLAYSTORE", BUTTON_POSITIVE);
        // The positive button opens the app's own store listing.
        assertEquals("market://details?id=com.j.android.ezt", nextStarted().getDataString());
    }
}
