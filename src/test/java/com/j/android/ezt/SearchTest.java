/*
 * Robolectric tests of the search screen, run against SearchServer: result pages and their
 * messages, server actions, the signed web-search URL, suggestions, the category filter, the
 * top-rated and newest lists, failed searches and paging. Each test calls start() first and then
 * drives the screen through helpers, most of which call idle() so that posted work runs before an
 * assertion. The size of SearchServer.tracked, which counts the /api/track calls received, is read
 * before and after a step to tell whether that step made the app report anything.
 */
package com.j.android.ezt;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import billing.BillingService;
import stubserver.SearchServer;
import unnamed.AppUtils;

import static android.support.v7.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    @Test
    public void nativeSearchShowsPagesAndMessages() {
        start();
        submit("linux mint");
        // SearchServer cuts the matches into slices of pageSize starting at page*pageSize, so a
        // full first page holds ten rows.
        assertEquals(10, rows());
        assertEquals("Linux Mint 20.0 Cinnamon x64 ISO", name(0));
        submit("zzz");
        assertEquals(text(R.string.msg_results_empty), snackbar());
        // /api/search answers INVALID_PURCHASE for a token that is neither free nor listed in the
        // settings' purchaseTokens, and the screen shows only the general error message.
        BillingService.setPurchaseToken("forged"); // INVALID_PURCHASE
        submit("night");
        assertEquals(text(R.string.msg_results_error), snackbar());
        // A null active network means no connection, so the next submit must show the network
        // message instead of any results.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit("harbour");
        assertEquals(text(R.string.msg_network_unavailable), snackbar());
    }

    @Test
    public void serverClientActionsOnSearchResponse() {
        start();
        // These queries are keys of the settings' actions object, and SearchServer copies that
        // object into the search answer, so each answer carries an action that ends up as a
        // dialog, a snackbar or a link prompt.
        submit("buy pro");
        assertEquals("Pro results need the pro version.", message("TAG_CHECK_OUT"));
        submit("harbour news");
        assertEquals("Harbour Lights is back.", snackbar());
        submit("harbour notice");
        assertEquals("This search is limited today.", message("TAG_SERVER_ALERT"));
        submit("harbour site");
        click("TAG_OPEN_URL", BUTTON_POSITIVE);
        assertEquals("http://host.example/harbour", nextStarted().getDataString());
    }

    @Test
    public void webSearchBelowLimitOpensSignedUrl() throws Exception {
        start();
        AppUtils.Config.setLimit(100);
        // one character: nothing is searched or opened
        int reports = SearchServer.tracked.size();
        submit("n");
        assertNull(nextStarted());
        assertEquals(reports, SearchServer.tracked.size());
        submit("night train");
        Intent intent = nextStarted();
        String id = AppUtils.Config.getClientId(activity);
        assertEquals(WVSearchResultActivity.class.getName(), intent.getComponent().getClassName());
        // The last path segment is the SHA-256 hex of the query, the number, the client id and the
        // key joined by colons, as sha computes it, while the query segment is percent-encoded, so
        // its space becomes %20.
        assertEquals("https://search.example/web/s/night%20train/1051/" + id + "/"
                + sha("night train:1051:" + id + ":ezt-api-7Qm2") + "?s=wv&token=free", intent.getDataString());
    }

    @Test
    public void suggestionsShowTypedTextThenServerListAndPickSubmits() throws Exception {
        start();
        searchView().setQuery("harbour", false);
        assertEquals(Arrays.asList("harbour"), suggestions());
        // The server list arrives later, so the test polls up to 60 times 50 ms, about 3 s, idling
        // the looper each time, until the cursor holds more than the typed entry.
        for (int i = 0; i < 60 && suggestions().size() < 2; i++) {
            Thread.sleep(50);
            idle();
        }
        // /api/suggest returns at most five names that contain every typed word, and the typed
        // text stays last.
        assertEquals(Arrays.asList("Harbour Lights Soundtrack FLAC", "Harbour Lights Remastered 4K", "harbour"), suggestions());
        ((AutoCompleteTextView) searchView().findViewById(android.support.v7.appcompat.R.id.search_src_text))
                .getOnItemClickListener().onItemClick(null, null, 1, 1);
        // Position 1 picks the second entry and submits it, so the list holds the one torrent
        // whose name has all its words.
        idle();
        assertEquals(1, rows());
        assertEquals("Harbour Lights Remastered 4K", name(0));
    }

    @Test
    public void filterPrechecksCategoryAndRerunsQueryWithIt() {
        start();
        submit("harbour");
        assertEquals(2, rows());
        assertEquals(R.id.radioFilterAll, filter().getCheckedRadioButtonId());
        // Choosing Audio reruns the same query with that category, and SearchServer keeps only
        // torrents whose category1 or category2 equals it, ignoring case.
        filter().findViewById(R.id.radioFilterAudio).performClick();
        idle();
        assertEquals(1, rows());
        assertEquals("Harbour Lights Soundtrack FLAC", name(0));
        // After 300 ms of looper time, the filter (reopened if it has closed) must still show
        // Audio, and no further report may have arrived.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        int reports = SearchServer.tracked.size();
        assertEquals(R.id.radioFilterAudio, filter().getCheckedRadioButtonId());
        assertEquals(reports, SearchServer.tracked.size());
    }

    @Test
    public void topRatedAndNewestSearchTheirTermsUnderTheirTitles() {
        start();
        // SearchServer answers a query starting with top: with every torrent, sorted by rating for
        // top:rated and by the added value otherwise, highest first.
        menu(R.id.action_newest);
        assertEquals("Newest", title());
        assertEquals("Night Train 2024 stream", name(1));
        activity.findViewById(R.id.top_rated_fab).performClick();
        idle();
        assertEquals("Top rated", title());
        assertEquals("Night Train 2024 1080p", name(1));
    }

    @Test
    public void failedSearchKeepsListAndQuery() {
        start();
        submit("harbour");
        // Without pageSize, settings.get returns null and getAsInt throws, so handle answers 500
        // with a plain-text body.
        SearchServer.settings.remove("pageSize"); // the server fails: no readable answer
        submit("linux");
        assertEquals(text(R.string.msg_results_error), snackbar());
        assertEquals(2, rows());
        // pageSize is restored before filtering, which shows that the rerun uses the kept query
        // harbour and not the failed linux.
        SearchServer.settings.addProperty("pageSize", 10);
        filter().findViewById(R.id.radioFilterVideo).performClick();
        idle();
        assertEquals("Harbour Lights Remastered 4K", name(0));
    }

    @Test
    public void pagingIsThrottledDownwardOnlyAndStopsAtTheLastPage() throws Exception {
        start();
        submit("linux");
        int reports = SearchServer.tracked.size();
        scroll(5000);
        assertEquals(reports, SearchServer.tracked.size());
        age();
        scroll(-10);
        assertEquals(reports, SearchServer.tracked.size());
        scroll(10);
        // Twelve matches at ten per page: the second page runs from min(12, 10) = 10 to min(12,
        // 20) = 12, which adds two rows.
        assertEquals(12, rows());
        age();
        scroll(5000);
        assertEquals(reports + 1, SearchServer.tracked.size());
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private int rows() {
        return list().getAdapter().getItemCount();
    }

    /**
     * Scrolls and idles first so the row is laid out, because findViewHolderForAdapterPosition
     * gives null for a position that has no bound view.
     */
    private String name(int position) {
        list().scrollToPosition(position);
        idle();
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.torrent_name)).getText().toString();
    }

    private void scroll(int dy) {
        list().scrollBy(0, dy);
        idle();
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private RadioGroup filter() {
        if (dialog("TAG_TORRENT_FILTERING") == null) {
            menu(R.id.action_filter);
        }
        return (RadioGroup) dialog("TAG_TORRENT_FILTERING").findViewById(R.id.radioFilterGroup);
    }

    private List<String> suggestions() {
        List<String> texts = new ArrayList<>();
        Cursor cursor = searchView().getSuggestionsAdapter().getCursor();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            texts.add(cursor.getString(1));
        }
        return texts;
    }

    /**
     * %064x pads the hex back to 64 digits, so a digest that begins with a byte such as 0x0a keeps
     * its leading 0 and matches SearchServer.hash, which writes two digits per byte.
     */
    private static String sha(String text) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))));
    }
}
