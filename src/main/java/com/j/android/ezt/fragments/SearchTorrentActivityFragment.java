/*
 * Runs a torrent search screen: a SearchView with debounced server suggestions, a RecyclerView of
 * results that loads further pages on scroll, a floating action menu for bookmarks, top rated and
 * newest, and dialogs for acting on a tapped result. SearchTask runs on the thread pool and writes
 * shared fields (allResults, resultState, currentQuery, currentPage, lastResponse), which
 * onSearchFinished reads back on the UI thread through refreshResults and handleApiResponse.
 * NotificationTask fetches a server notification that configures AppUtils.Config limits and ads
 * and may raise a dialog. Each dialog is shown with a tag, and the shared button callbacks pick
 * their action by checking which tagged fragment is present. onActivityCreated must run first,
 * because it builds the adapter, API client, analytics and purchase manager that later methods
 * use.
 */
package com.j.android.ezt.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j.android.ezt.DownloadActivity;
import com.j.android.ezt.MainApplication;
import com.j.android.ezt.R;
import com.j.android.ezt.SearchTorrentActivity;
import com.j.android.ezt.WVSearchResultActivity;
import com.j.android.ezt.core.storage.BookmarkStorage;
import com.j.android.ezt.core.utils.Utils;
import com.j.android.ezt.customviews.EmptyRecyclerView;
import com.j.android.ezt.services.entity.ApiResponse;
import com.j.android.ezt.services.entity.MovieInfo;
import com.j.android.ezt.services.entity.Notification;
import com.j.android.ezt.services.entity.ResultCode;
import com.j.android.ezt.services.entity.TorrentResult;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AdEvent;
import unnamed.AdHelper;
import unnamed.AdManager;
import unnamed.AdSettings;
import unnamed.AppUtils;
import unnamed.Constants;
import unnamed.DialogFactory;
import unnamed.EventParams;
import unnamed.Hashing;
import unnamed.PrefKeys;
import unnamed.ResultsAdapter;
import unnamed.TorrentOptionsDialog;
import unnamed.Values;

/**
 * The fragment is its own listener for result-row gestures, DialogFactory button and show events,
 * and TorrentOptionsDialog. This lets every dialog route its clicks back through the tag checks in
 * onPositiveClicked, onNegativeClicked and onNeutralClicked.
 */
public class SearchTorrentActivityFragment extends Fragment
        implements IUnityAdsListener, ResultsAdapter.Listener.Callback,
        DialogFactory.DialogListener, DialogFactory.ClickListener,
        TorrentOptionsDialog.Listener {

    /**
     * Dialog tags double as dialog identity. The click callbacks look these tags up in the
     * fragment manager to decide what a button means, so each tag must stay distinct. If two
     * tagged dialogs were present at once, the first branch that matches in the callback order
     * wins.
     */
    private static final String TAG_CHECK_OUT = "TAG_CHECK_OUT";
    private static final String TAG_OUT_OF_DATE_DIALOG = "TAG_OUT_OF_DATE_DIALOG";
    private static final String TAG_ABOUT_DIALOG = "TAG_ABOUT_DIALOG";
    private static final String TAG_TORRENT_FILTERING = "TAG_TORRENT_FILTERING";
    private static final String TAG_TORRENT_OPTION = "TAG_TORRENT_OPTION";
    private static final String TAG_INSTALL_TORRENT_CLIENT = "TAG_INSTALL_TORRENT_CLIENT";
    private static final String TAG_INSTALL_PLAYSTORE = "TAG_INSTALL_PLAYSTORE";
    /**
     * Cooldown between subtitle downloads: 70 * 1000 = 70000 ms, or 70 seconds. onDownloadClicked
     * shows the remaining whole seconds by integer division. For example, 25000 ms after the last
     * download it shows (70000 - 25000) / 1000 = 45.
     */
    private static long downloadCooldownMs = 70 * 1000;
    private static final String TAG_OPEN_URL = "TAG_OPEN_URL";
    private static final String TAG = "SearchTorrentActivityFragment";
    /**
     * Static, so the value is shared by every instance of this fragment. The scroll listener uses
     * it to allow at most one load-more request per 5 seconds. A successful search also resets it,
     * which holds off the next scroll page for another 5 seconds.
     */
    private static long lastLoadMoreTime = 0;
    /**
     * Static lock for in-app searches. SearchTask.onPreExecute sets it, and onSearchFinished
     * clears it. A SearchTask that starts while the lock is held cancels itself instead of running
     * a second request.
     */
    private static AtomicBoolean searching = new AtomicBoolean(false);
    /**
     * Code of the latest notification response. It is written on the background thread and read in
     * applyNotification to decide whether to show the notification dialog.
     */
    private static ResultCode lastResultCode;
    /**
     * Set once a notification dialog has been shown. Until then, every search() call that takes
     * the web-view branch fetches the notification again.
     */
    private static boolean notificationShown;
    /**
     * Timestamp of the last notification shown. A cancelable notification is shown again only when
     * its timestamp is newer than this value.
     */
    private static long lastNotificationTime;
    private static long lastSearchTime = 0;
    /**
     * CursorAdapter requires an "_id" column. The second column holds the suggestion text, which
     * the adapter in onCreateOptionsMenu binds to R.id.text.
     */
    final static String[] SUGGESTION_COLUMNS = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1};

    /**
     * The label of each constant is sent to the server as the category filter in performSearch,
     * and ALL sends an empty string. onTorrentSelected also compares the WATCH_ONLINE label with
     * each result's category2. The filter dialog has no radio button for WATCH_ONLINE, so it falls
     * into that dialog's default Video case.
     */
    enum TorrentCategory {
        ALL(""), VIDEO("Video"), AUDIO("Audio"), OTHER("Other"), XXY("XXY"), MOVIE_ONLINE("Movie Online"), WATCH_ONLINE("Watch Online");
        private String label;

        private TorrentCategory(String label) {
            this.label = label;
        }
    }

    Toolbar toolbar;
    SearchView searchView;
    private SearchListener listener;
    private EmptyRecyclerView resultsList;
    private ResultsAdapter resultsAdapter;
    /**
     * Results of the latest successful search page. The background thread writes this list, and
     * commitResults hands it to pageResults on the UI thread.
     */
    private List<TorrentResult> allResults = Collections.emptyList();
    /**
     * Outcome of the latest search. refreshResults reads it to choose between showing the list, an
     * empty message and an error message.
     */
    private SearchState resultState = SearchState.EMPTY;
    /**
     * Query of the last successful search. It is compared with the bookmark label to suppress
     * paging, and the filter dialog re-runs a search with it. showBookmarks sets it to "".
     */
    private String currentQuery = "";
    /**
     * Page number reported by the last successful response. It is -1 before any search. A value of
     * 0 makes refreshResults replace the list and scroll back to the top.
     */
    private int currentPage = -1;
    private List<TorrentResult> pageResults = Collections.emptyList();
    private boolean autoSearch = false;
    private Constants apiClient;
    private LinearLayoutManager layoutManager;
    private AdHelper purchaseManager;
    private Menu optionsMenu;
    private MenuItem buyProMenuItem;
    /**
     * Starts as "free" and is replaced by the purchase token once a purchase is detected. The
     * token is part of the search and suggestion request keys and of the usage report.
     */
    private String userToken = "free";
    private SearchTorrentActivity activity;
    /**
     * The result most recently tapped, long-pressed or opened for options. The dialog button
     * callbacks act on this field, not on an argument.
     */
    private TorrentResult selectedResult = null;
    private CoordinatorLayout coordinatorLayout;
    private TorrentCategory category = TorrentCategory.ALL;
    private FirebaseAnalytics analytics;
    private Notification notification;
    private AdSettings clientInfo;
    /**
     * Time of the last completed download. It is loaded from settings in onActivityCreated,
     * updated on RESULT_OK from DownloadActivity and written back in onDestroy, so the cooldown
     * also holds across app restarts.
     */
    private long lastDownloadTime = 0;
    private BookmarkStorage bookmarks;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton bookmarksFab;
    private FloatingActionButton newestFab;
    private FloatingActionButton topRatedFab;
    private PageTracker pageTracker;
    /**
     * Response of the last in-app search. It is cleared in SearchTask.onPreExecute and set in
     * performSearch. handleApiResponse reads it, and so does the positive button of the
     * TAG_OPEN_URL dialog, which opens its client data.
     */
    private ApiResponse lastResponse = null;

    /**
     * The positive button of every dialog lands here. The tags are checked in a fixed order and
     * only the first match acts. The filtering branch does nothing, because the filter dialog is
     * created without buttons.
     */
    @Override
    public void onPositiveClicked(View dialogView) {
        // This dialog comes from handleApiResponse's OPEN_URL action. It opens the client data of
        // the last search response only when that data is non-empty.
        if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_OPEN_URL) != null) {
            if (lastResponse != null && lastResponse.getClientData() != null
                    && !lastResponse.getClientData().isEmpty()) {
                openUrl(lastResponse.getClientData());
            }
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_CHECK_OUT) != null) {
            // A payment URL from the notification takes priority. Without one, the purchase
            // manager's own checkout flow opens.
            if (notification != null && notification.getPaymentUrl() != null
                    && !notification.getPaymentUrl().isEmpty()) {
                openUrl(notification.getPaymentUrl());
            } else {
                purchaseManager.showCheckout();
            }
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_OUT_OF_DATE_DIALOG) != null) {
            // This is the notification dialog from showNotificationDialog. Its positive button
            // opens the notification URL, or the store page when there is none.
            openNotificationUrl();
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_ABOUT_DIALOG) != null) {
            openPlayStore();
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_INSTALL_PLAYSTORE) != null) {
            openPlayStore();
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_TORRENT_OPTION) != null) {
            // In the plain or movie options dialog, the positive button is download or watch. It
            // opens the result URL through a chooser.
            openTorrent(selectedResult);
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_TORRENT_FILTERING) != null) {

        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_INSTALL_TORRENT_CLIENT) != null) {
            openRefInstall();
        }
    }

    /**
     * The negative button copies the magnet link for the options dialog and opens the fan page for
     * the about dialog. For the checkout dialog it deliberately does nothing, so the dialog simply
     * closes.
     */
    @Override
    public void onNegativeClicked(View dialogView) {

        if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_CHECK_OUT) != null) {
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_TORRENT_OPTION) != null) {
            copyMagnet(selectedResult);
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_ABOUT_DIALOG) != null) {
            openFanpage();
        }
    }

    /**
     * The neutral button shares the magnet link from the options dialog and sends an issue mail
     * from the about dialog. Other dialogs have no neutral action here.
     */
    @Override
    public void onNeutralClicked(View dialogView) {
        if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_TORRENT_OPTION) != null) {
            shareMagnet(selectedResult);
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(TAG_ABOUT_DIALOG) != null) {
            sendIssueMail();
        }
    }

    /**
     * Called once the AlertDialog is on screen, so its views and buttons exist. The tag decides
     * which customisation runs: the about dialog is filled in, the filter dialog is positioned and
     * pre-checked, and the option buttons get icons.
     */
    @Override
    public void onDialogShown(AlertDialog shownDialog) {

        if (shownDialog != null && getFragmentManager() != null) {
            if (getFragmentManager().findFragmentByTag(TAG_CHECK_OUT) != null) {
            } else if (getFragmentManager().findFragmentByTag(TAG_ABOUT_DIALOG) != null) {
                fillAboutDialog(shownDialog);
            } else if (getFragmentManager().findFragmentByTag(TAG_TORRENT_FILTERING) != null) {
                setupFilterDialog(shownDialog);
            } else if (getFragmentManager().findFragmentByTag(TAG_TORRENT_OPTION) != null) {
                setupOptionButtons(shownDialog);
            }
        }
    }

    /**
     * Tap, long press and options all take the same route: they store the result and then run the
     * selection logic in onTorrentSelected.
     */
    @Override
    public void onTorrentClick(int position, TorrentResult result) {
        selectedResult = result;
        onTorrentSelected();
    }

    /**
     * Returns true so that the long press is consumed and no plain click follows it.
     */
    @Override
    public boolean onTorrentLongClick(int position, TorrentResult result) {
        selectedResult = result;
        onTorrentSelected();
        return true;
    }

    @Override
    public void onTorrentOptions(int position, TorrentResult result) {
        selectedResult = result;
        onTorrentSelected();
    }

    /**
     * Toggles a bookmark by result id. The icon changes only when storage reports success: a
     * delete count above 0, or an insert result above -1. On a failure the button keeps its old
     * look.
     */
    @Override
    public void onBookmarkToggle(int position, TorrentResult result, ImageView bookmarkBtn) {
        if (bookmarks.exists(result.getId())) {
            if (bookmarks.delete(result.getId()) > 0) {
                bookmarkBtn.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
            }
        } else {
            if (bookmarks.insert(result) > -1) {
                bookmarkBtn.setImageResource(R.drawable.ic_bookmark_black_24dp);
            }
        }
    }

    /**
     * Opens the result URL with ACTION_VIEW through a chooser. It then logs an OPEN analytics
     * event and fires a usage report. Any exception, including one from a null URL, is swallowed,
     * so the dialog click ends quietly.
     */
    private void openTorrent(TorrentResult result) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(result.getUrl()));
            startActivity(Intent.createChooser(intent, getString(R.string.alert_result_option_chooser_title)));
            analytics.logEvent("OPEN", new EventParams.EventParamsBuilder(activity, analytics)
                    .param("name", result.getName())
                    .param("title", result.getMovieInfo() != null ? result.getMovieInfo().Title : "")
                    .param("id", result.getId())
                    .build().toBundle());
            // Usage reports here share one format: client id, action word and result id joined by
            // "---", passed along with a fixed code string. Only the action word and the code
            // differ from path to path.
            new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), "sentToAddTorrentDlg", result.getId()),
                    "999003"});
        } catch (Exception ex) {
        }
    }

    /**
     * Puts the result URL on the clipboard as plain text labelled "magnet", confirms with a
     * snackbar, then logs the event and sends a usage report.
     */
    private void copyMagnet(TorrentResult result) {
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = ClipData.newPlainText("magnet", result.getUrl());
            cm.setPrimaryClip(cd);
            String message = "Magnet uri has been copied to clipboard.";
            showMessage(message, false);
            analytics.logEvent("COPY", new EventParams.EventParamsBuilder(activity, analytics)
                    .param("name", result.getName())
                    .param("title", result.getMovieInfo() != null ? result.getMovieInfo().Title : "")
                    .param("id", result.getId())
                    .build().toBundle());
            new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), "copyToClipboard", result.getId()),
                    "999004"});
        } catch (Exception ex) {

        }
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type. onAnalyticsReady runs
     * before each in-app search. onSearchError runs after each one, with null when no exception
     * occurred.
     */
    public interface SearchListener {
        void onSearchError(Exception error);

        void onAnalyticsReady(FirebaseAnalytics mFirebaseAnalytics);
    }

    /**
     * refreshResults treats ERROR and INVALID_PURCHASE the same way: both fall to its default case
     * and show the generic error message.
     */
    public enum SearchState {
        SUCCESS, ERROR, EMPTY, INVALID_PURCHASE;
    }

    /**
     * Wires the toolbar, the floating menu, the results list and its paging listener. It then
     * starts the notification fetch and loads the saved tracker, analytics, client info, Unity
     * Ads, the purchase manager and the last download time. The whole body sits in one try block,
     * so a failure partway is logged and leaves the fields after it unset.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // onAttach normally sets activity already. This is a fallback to the attached
            // activity.
            if (activity == null) {
                activity = (SearchTorrentActivity) getActivity();
            }

            toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.search_tab_label) + " torrent");
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setHasOptionsMenu(true);
            setMenuVisibility(true);

            fabMenu = (FloatingActionMenu) activity.findViewById(R.id.fabMenu);
            fabMenu.setClosedOnTouchOutside(true);

            bookmarksFab = (FloatingActionButton) activity.findViewById(R.id.bookmarks_fab);
            bookmarksFab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fabMenu.close(true);
                    showBookmarks();
                }
            });

            topRatedFab = (FloatingActionButton) activity.findViewById(R.id.top_rated_fab);
            topRatedFab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fabMenu.close(true);
                    searchTopRated();
                }
            });

            newestFab = (FloatingActionButton) activity.findViewById(R.id.newest_fab);
            newestFab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fabMenu.close(true);
                    searchNewest();
                }
            });

            // The floating menu starts invisible, even though its three buttons are already wired.
            fabMenu.setVisibility(View.INVISIBLE);
            bookmarks = MainApplication.getInstance().getBookmarkStorage();

            apiClient = MainApplication.getInstance().getApiClient();
            // The adapter starts empty, with this fragment as the callback for row events.
            // refreshResults and showBookmarks fill it later.
            resultsAdapter = new ResultsAdapter(new ArrayList<TorrentResult>(), activity, R.layout.torrent_item, this);
            resultsList = (EmptyRecyclerView) activity.findViewById(R.id.search_results_list);
            // EmptyRecyclerView switches to empty_view whenever the adapter has no items.
            resultsList.setEmptyView(activity.findViewById(R.id.empty_view));
            resultsList.setAdapter(resultsAdapter);
            layoutManager = new LinearLayoutManager(activity);
            resultsList.setLayoutManager(layoutManager);

            resultsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // The bookmark list is local, so paging is skipped while the current query
                    // equals the bookmark label.
                    if (currentQuery.equalsIgnoreCase(getString(R.string.label_bookmark)))
                        return;
                    // Only downward scrolls, where dy is positive, can trigger a load-more.
                    if (dy > 0)  //check for scroll down
                    {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();

                        // The bottom is reached when the first visible position plus the visible
                        // count covers every item. For example, first 12 + visible 8 = 20 >= total
                        // 20 triggers a load, while a total of 21 would not.
                        if ((visibleItemCount + layoutManager.findFirstVisibleItemPosition()) >= totalItemCount) {
                            long now = System.currentTimeMillis();
                            // Loads at most once per 5000 ms, and only when the adapter reports a
                            // next page above -1.
                            if (now - lastLoadMoreTime > 5000 && resultsAdapter.getNextPage() > -1) {
                                // Ad cadence: an ad loads only when the request counter is
                                // non-zero and a multiple of roundTrip. With roundTrip 5, counters
                                // 5, 10 and 15 trigger it, and 0 never does. roundTrip is set from
                                // the notification in applyNotification.
                                if (AppUtils.Config.requestCounter != 0 && AppUtils.Config.requestCounter % AppUtils.Config.roundTrip == 0 ) {
                                    new AdManager(clientInfo, activity, getString(R.string.unityActionLike), analytics)
                                            .load(purchaseManager);
                                }
                                // Passes the adapter's own query and getNextPage() + 1 as a
                                // string, which performSearch reads as its page parameter.
                                new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[]{resultsAdapter.getQuery(), String.valueOf(resultsAdapter.getNextPage() + 1)});
                                // The time is stamped even if the task then cancels itself because
                                // of the lock or no network, so the next attempt waits another 5
                                // seconds.
                                lastLoadMoreTime = now;
                            }
                        }
                    }
                }
            });
            // The first notification fetch. Its result configures limits and ads before the first
            // search.
            new NotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

            // This only warns. The fragment keeps setting up, and each SearchTask checks the
            // network again.
            if (!isNetworkAvailable()) {
                showMessage(getString(R.string.msg_network_unavailable), false);
            }
            // Restores the request count and time saved by saveSearchState, or starts a fresh
            // tracker.
            pageTracker = loadSearchState();
            analytics = FirebaseAnalytics.getInstance(activity);
            clientInfo = AppUtils.Config.getClientInfo(activity);
            // The Unity Ads callbacks on this fragment are empty, so initialisation has no
            // follow-up here.
            UnityAds.initialize(activity, getString(R.string.unity_ad_id), this);
            purchaseManager = new AdHelper(activity);
            purchaseManager.init();
            // Restores the time saved in onDestroy, so the download cooldown carries across app
            // restarts.
            lastDownloadTime = MainApplication.getInstance().getSettings().getLong(PrefKeys.Key.LAST_DOWNLOAD_SUBS);
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Shows every bookmark in place of search results. The list from storage is reversed before
     * display. The query is reset to "" and the page to 0, and the search view collapses. With no
     * bookmarks, only a snackbar appears and the current list stays.
     */
    private void showBookmarks() {
        List<TorrentResult> results = bookmarks.getAll();
        if (results == null || results.isEmpty()) {
            showMessage(getString(R.string.label_bookmark_empty), false);
        } else {
            toolbar.setTitle(getString(R.string.menu_bookmarks));
            // Clears the search text without submitting it, so clearing starts no search.
            searchView.setQuery("", false);
            currentQuery = "";
            currentPage = 0;
            searchView.setIconified(true);
            Collections.reverse(results);
            resultsAdapter.showAll(results);
        }
    }

    /**
     * Top rated and newest are fixed query terms from string resources. They go through search(),
     * so the ad cadence and the limit branch apply to them as well.
     */
    private void searchTopRated() {
        toolbar.setTitle(getString(R.string.menu_top_rated));
        search(getString(R.string.topRatedTerm));
    }

    private void searchNewest() {
        toolbar.setTitle(getString(R.string.menu_newest));
        search(getString(R.string.topNewestTerm));
    }

    /**
     * Only checks that an active network exists, not whether it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Decides what a selected result does, in this order. A pro result without a purchase opens
     * payment. When the notification disables magnet sharing, names a ref URL, and the result is
     * not Watch Online, the ref app check runs. Everything else shows the options dialog.
     */
    private void onTorrentSelected() {
        if (selectedResult != null && selectedResult.isPro() && purchaseManager != null && !purchaseManager.isPurchased()) {
            showPaymentSetup();
        } else if (notification != null
                && !notification.isShareMagnet()
                && notification.getRefUrl() != null
                && selectedResult != null
                && !selectedResult.getCategory2().equalsIgnoreCase(TorrentCategory.WATCH_ONLINE.label)) {
            try {
                // The ref URL's refId query parameter names the app to check. If it is missing or
                // empty, the normal options dialog shows.
                Uri referUri = Uri.parse(notification.getRefUrl());
                String query = referUri.getQueryParameter("refId");
                if (query == null || query.isEmpty()) {
                    showTorrentOptions();
                } else {
                    // && binds tighter than ||, so this reads as installed OR (install prompt
                    // already shown for this result AND the notification allows third-party apps).
                    // A second tap after the install prompt therefore opens directly when
                    // openWith3rd is true.
                    if (AppUtils.Config.isRefInstalled(activity, query)
                            || selectedResult.isShowInstallRef() && notification.isOpenWith3rd()) {
                        // A result with movie info gets the movie dialog. Otherwise the chooser
                        // opens directly, skipping the three-button dialog.
                        if (selectedResult.getMovieInfo() != null) {
                            showMovieOptions();
                        } else {
                            openTorrent(selectedResult);
                        }
                        analytics.logEvent("OPEN_INAPP", new EventParams.EventParamsBuilder(activity, analytics)
                                .param("name", selectedResult.getName())
                                .param("title", selectedResult.getMovieInfo() != null ? selectedResult.getMovieInfo().Title : "")
                                .param("id", selectedResult.getId())
                                .build().toBundle());
                        new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), "installedRef", selectedResult.getId()),
                                "999006"});
                    } else {
                        // Install prompt tagged TAG_INSTALL_TORRENT_CLIENT. Its positive button
                        // runs openRefInstall, and cancel has no action.
                        DialogFactory.create(getString(R.string.alert_install_torrent_client_title),
                                getString(R.string.alert_install_torrent_client),
                                0,
                                getString(R.string.alert_install_torrent_client_btn_install),
                                getString(R.string.alert_btn_cancel),
                                null, SearchTorrentActivityFragment.this).show(getFragmentManager(), TAG_INSTALL_TORRENT_CLIENT);
                        analytics.logEvent("INSTALL_APP", new EventParams.EventParamsBuilder(activity, analytics)
                                .param("name", selectedResult.getName())
                                .param("title", selectedResult.getMovieInfo() != null ? selectedResult.getMovieInfo().Title : "")
                                .param("id", selectedResult.getId())
                                .build().toBundle());
                        new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), "NOTinstallRef", selectedResult.getId()),
                                "999007"});
                        // Marks this result so that the next tap can bypass the prompt through the
                        // openWith3rd condition above.
                        selectedResult.setShowInstallRef(true);
                    }
                }
            } catch (Exception ex) {
                // Any failure while parsing the ref URL or deciding the route falls back to the
                // plain options dialog.
                showTorrentOptions();
            }
        } else {
            showTorrentOptions();
        }
    }

    /**
     * Requires a non-null selectedResult. Results with movie info get the rich dialog. The rest
     * get a three-button dialog whose positive, negative and neutral buttons map to download, copy
     * and share in the click callbacks.
     */
    private void showTorrentOptions() {
        if (selectedResult.getMovieInfo() != null) {
            showMovieOptions();
        } else {
            DialogFactory.create(getString(R.string.alert_result_option_title),
                    null,
                    0,
                    getString(R.string.alert_result_option_download),
                    getString(R.string.alert_result_option_copy_magnet),
                    getString(R.string.alert_result_option_share_magnet), SearchTorrentActivityFragment.this).show(getFragmentManager(), TAG_TORRENT_OPTION);
        }
    }

    /**
     * Uses the Activity overload of onAttach. The host is cast to both SearchTorrentActivity and
     * SearchListener, so it must be both. A host that is not an AppCompatActivity leaves activity
     * and listener unset.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AppCompatActivity) {
            this.activity = (SearchTorrentActivity) activity;
            this.listener = (SearchListener) activity;
        }

    }

    /**
     * Drops the listener so that a search finishing after detach does not call back into the host.
     * The activity field is kept.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Filter and buy pro are handled but still return false, and the other handled items return
     * true. An unmatched item clears the search text without submitting and returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bookmarks:
                showBookmarks();
                return true;
            case R.id.action_filter:
                showFilterDialog();
                return false;
            case R.id.action_buy_pro:
                showPaymentSetup();
                return false;
            case R.id.action_top_rated:
                searchTopRated();
                return true;
            case R.id.action_newest:
                searchNewest();
                return true;
            case R.id.action_ref_download:
                openRefPlayStore();
                return true;
            case R.id.action_about:
                showAboutDialog();
                return true;
        }
        searchView.setQuery("", false);
        return false;
    }

    /**
     * On SUCCESS, the fetched page is committed, focus leaves the search view, and page 0 replaces
     * the list with the query and scrolls to the top. Any later page goes to the adapter without a
     * query. EMPTY shows the empty message, and ERROR and INVALID_PURCHASE show the error message.
     */
    public void refreshResults() {
        switch (resultState) {
            case SUCCESS:
                commitResults();
                searchView.clearFocus();
                if (currentPage == 0) {
                    resultsAdapter.setItems(pageResults, currentQuery);
                    resultsList.scrollToPosition(0);
                } else {
                    resultsAdapter.setItems(pageResults);
                }
                break;
            case EMPTY:
                showMessage(getString(R.string.msg_results_empty), false);
                break;
            default:
                showMessage(getString(R.string.msg_results_error), false);

        }
    }

    /**
     * Builds the search menu each time the options menu is created. It sets up suggestions and
     * query listeners, restores the previous query, hooks the purchase listener, and applies the
     * notification's menu text if the notification has already arrived.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_torrent, menu);


        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchViewItem);
        String[] cols = {SearchManager.SUGGEST_COLUMN_TEXT_1};
        int[] views = {R.id.text};

        // The adapter starts with a null cursor. onQueryTextChange and SuggestionTask swap cursors
        // in later.
        searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity.getBaseContext(),
                R.layout.search_suggestion_item, null, cols, views));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // A cancelled java.util.Timer cannot schedule again, so each keystroke cancels the old
            // timer and the change handler below creates a new one.
            private Timer debounceTimer = new Timer();

            // Created on the UI thread. The timer task runs on the timer's own thread and posts
            // through this handler, so SuggestionTask is started on the UI thread.
            final Handler handler = new Handler();

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting cancels any pending suggestion fetch. Queries shorter than 2
                // characters are consumed without a search.
                debounceTimer.cancel();
                if (s.length() < 2)
                    return true;
                toolbar.setTitle(getString(R.string.search_tab_label));
                search(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                debounceTimer.cancel();
                if (s.length() < 2)
                    return true;
                // Shows the typed text at once as the only suggestion, until the debounced server
                // suggestions replace it.
                MatrixCursor cursor = new MatrixCursor(SUGGESTION_COLUMNS);
                cursor.addRow(new Object[]{0, s});
                searchView.getSuggestionsAdapter().changeCursor(cursor);
                debounceTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                new SuggestionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{s});
                            }
                        });
                    }
                };
                // Debounce of 1000 ms: each change cancels the previous timer. Typing "abc"
                // quickly sends one suggestion request, for "abc", about 1 second after the last
                // key.
                debounceTimer.schedule(timerTask, 1000 /*Specify the debounce timeout here*/);


                return true;
            }
        });


        // Selecting a suggestion reads its text column and submits it with setQuery(item, true).
        // That submission reaches onQueryTextSubmit, which runs the search.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(i);

                String item = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                cursor.close();

                searchView.setQuery(item, true);
                toolbar.setTitle(getString(R.string.search_tab_label));
                return true;
            }

            @Override
            public boolean onSuggestionClick(int i) {

                return onSuggestionSelect(i);
            }
        });

        // Expanding the search view keeps the home-up arrow hidden and the options menu visible.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                setHasOptionsMenu(true);
                setMenuVisibility(true);

            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                return false;
            }
        });

        // Restores the last query into the search view when the menu is rebuilt, without
        // submitting it. The bookmark label routes to the bookmark list instead, and that return
        // also skips the purchase listener and menu text setup below.
        if (currentQuery != null && !currentQuery.isEmpty()) {
            if (currentQuery.equals(getString(R.string.label_bookmark))) {
                showBookmarks();
                return;
            }

            searchView.setQuery(currentQuery, false);
            if (autoSearch) {
                search(currentQuery);
            }
        }
        buyProMenuItem = menu.findItem(R.id.action_buy_pro);
        if (purchaseManager != null && buyProMenuItem != null) {
            // On any ad event, the buy-pro item is hidden and the toolbar switches to the pro
            // title and icon.
            purchaseManager.setListener(new AdHelper.Listener() {
                @Override
                public void onAdEvent(AdEvent event) {
                    buyProMenuItem.setVisible(false);
                    if (toolbar != null) {
                        toolbar.setTitle(String.format("%s %s", getString(R.string.action_pro), getString(R.string.search_tab_label)));
                        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                        activity.getSupportActionBar().setIcon(R.drawable.search_doc);
                    }
                }
            });
        }
        // Keeps the menu so that applyNotification can rename the ref item if the notification
        // arrives after the menu is built. This block covers the opposite order.
        optionsMenu = menu;
        if (notification != null && notification.getMenuText() != null && !notification.getMenuText().isEmpty() && menu != null) {
            MenuItem miBuyloi = menu.findItem(R.id.action_ref_download);
            if (miBuyloi != null) {
                miBuyloi.setTitle(notification.getMenuText());
            }
        }
    }

    /**
     * Fetches the notification again only when the last one asked for it, and lets the purchase
     * manager resume its work.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (notification != null && notification.isCheckOnResume()) {
            new NotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        }
        if (purchaseManager != null) {
            purchaseManager.resume();
        }
    }

    /**
     * Only inflates the layout and keeps the coordinator layout as the anchor for snackbars. The
     * other views are found through the activity in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_torrent, container, false);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
        return rootView;
    }

    /**
     * Hands the list reference from the background result to the list the adapter receives. No
     * copy is made.
     */
    private void commitResults() {
        pageResults = allResults;
    }


    /**
     * Saves the tracker to the activity's private preferences under "last" and "count". apply
     * writes asynchronously.
     */
    void saveSearchState(PageTracker state) {
        SharedPreferences.Editor tracker = activity.getPreferences(Context.MODE_PRIVATE).edit();
        tracker.putLong("last", state.lastRequestTime);
        tracker.putInt("count", state.requestCount);
        tracker.apply();
    }

    /**
     * Both keys must have been saved, each 0 or above, to restore the tracker. If one is missing,
     * the tracker starts fresh at the current time with a count of 0.
     */
    PageTracker loadSearchState() {
        PageTracker pageTracker = new PageTracker();
        SharedPreferences tracker = activity.getPreferences(Context.MODE_PRIVATE);
        long last = tracker.getLong("last", -1);
        int count = tracker.getInt("count", -1);
        if (last > -1 && count > -1) {
            pageTracker = new PageTracker(last, count);
        }

        return pageTracker;
    }


    /**
     * With showToast false, a long snackbar appears on the coordinator layout, styled by
     * Utils.defaultSnackbar. Every call in this fragment passes false.
     */
    private void showMessage(String message, boolean showToast) {
        if (showToast) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        } else {
            Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
            Utils.defaultSnackbar(snackbar, activity);
            snackbar.show();
        }
    }

    /**
     * Sends the result URL as text/plain with a fixed subject through a share chooser, then logs
     * the event and reports usage. Exceptions are swallowed.
     */
    private void shareMagnet(TorrentResult result) {
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing magnet");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, result.getUrl());
            startActivity(Intent.createChooser(sharingIntent, "Share magnet"));
            analytics.logEvent("SHARE", new EventParams.EventParamsBuilder(activity, analytics)
                    .param("name", result.getName())
                    .param("title", result.getMovieInfo() != null ? result.getMovieInfo().Title : "")
                    .param("id", result.getId())
                    .build().toBundle());
            new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), "shareMagnet", result.getId()),
                    "999005"});
        } catch (Exception ex) {

        }
    }

    /**
     * When AppUtils.Config.isOverLimit() is true, the query goes to SearchTask with no page
     * argument, so performSearch uses page 0. Otherwise, a query of 2 or more characters opens the
     * web-view search, a shorter one expands the search view, and the notification is fetched
     * again until one has been shown. A usage report is sent in both cases.
     */
    private void search(String query) {
        // Same ad cadence as the scroll listener: every roundTrip-th counted request, skipping a
        // counter of 0.
        if (AppUtils.Config.requestCounter != 0 && AppUtils.Config.requestCounter % AppUtils.Config.roundTrip == 0) {
            new AdManager(clientInfo, activity, getString(R.string.unityActionLike), analytics)
                    .load(purchaseManager);
        }
        if (AppUtils.Config.isOverLimit()) {
            new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{query});
        } else {
            // length() > 1 already rules out the empty string, so queries of 2 or more characters
            // go to the web view.
            if (query != null && !query.isEmpty() && query.length() > 1) {
                openWebSearch(query);
            } else {
                searchView.setIconified(false);
            }
            if (!notificationShown) {
                new NotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            }
        }
        // Reports usage under the action word "free" in every case, separately from the per-search
        // report in onSearchFinished.
        int usage = AppUtils.Config.getUsage(activity);
        new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), "free", usage),
                "999002"});
    }

    /**
     * With no notification, a fixed apology dialog appears. A cancelable notification gets its
     * action plus a cancel button. A forced one gets a single button whose label defaults to OK,
     * with an empty negative label. Values.orDefault supplies fallback text for missing fields.
     */
    private void showNotificationDialog(Notification notification) {
        DialogFactory dialog = null;
        if (notification == null) {
            dialog = DialogFactory.create("We are so sorry", getString(R.string.alert_server_message), 0, getString(R.string.alert_btn_close), getString(R.string.alert_btn_cancel), null, SearchTorrentActivityFragment.this);
        } else {
            if (notification.isCancel()) {
                dialog = DialogFactory.create(
                        Values.orDefault(notification.getTitle(), ""),
                        Values.orDefault(notification.getMessage(), getString(R.string.alert_server_message)),
                        0,
                        Values.orDefault(notification.getAction(), ""),
                        getString(R.string.alert_btn_cancel),
                        null, SearchTorrentActivityFragment.this);
            } else {
                //forced
                dialog = DialogFactory.create(
                        Values.orDefault(notification.getTitle(), ""),
                        Values.orDefault(notification.getMessage(), getString(R.string.alert_server_message)),
                        0,
                        Values.orDefault(notification.getAction(), getString(R.string.alert_btn_ok)),
                        "",
                        null, SearchTorrentActivityFragment.this);
            }
        }

        // The dialog cannot be dismissed by back or an outside touch. The tag routes its positive
        // button to openNotificationUrl.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), TAG_OUT_OF_DATE_DIALOG);
    }

    /**
     * Builds the store link from the market link format and this app's package name, then logs the
     * visit.
     */
    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.market_link_format) + MainApplication.getInstance().getPackageName()));
        startActivity(intent);
        analytics.logEvent("PLAYSTORE", new EventParams.EventParamsBuilder(activity, analytics).build().toBundle());
    }

    /**
     * Opens the notification's fan page when it has a non-empty one, and the store page otherwise.
     */
    private void openFanpage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        final String defFanpageUrl = getString(R.string.market_link_format) + MainApplication.getInstance().getPackageName();
        intent.setData(Uri.parse(
                notification == null || notification.getFanpage() == null || notification.getFanpage().isEmpty()
                        ? defFanpageUrl
                        : notification.getFanpage()));
        startActivity(intent);
        analytics.logEvent("FANPAGE", new EventParams.EventParamsBuilder(activity, analytics).build().toBundle());
    }

    /**
     * Opens the notification URL, or the store page when that URL is missing or empty. The URL
     * actually opened is logged.
     */
    private void openNotificationUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        final String defaultPlayStoreUrl = getString(R.string.market_link_format) + MainApplication.getInstance().getPackageName();
        String url = notification == null || notification.getUrl() == null || notification.getUrl().isEmpty()
                ? defaultPlayStoreUrl
                : notification.getUrl();
        intent.setData(Uri.parse(url));
        startActivity(intent);
        analytics.logEvent("URL", new EventParams.EventParamsBuilder(activity, analytics)
                .param("url", url).build().toBundle());
    }

    /**
     * Menu action that opens the notification's ref URL as it is, with the store page as the
     * fallback.
     */
    private void openRefPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        final String defaultPlayStoreUrl = getString(R.string.market_link_format) + MainApplication.getInstance().getPackageName();
        intent.setData(Uri.parse(
                notification == null || notification.getRefUrl() == null || notification.getRefUrl().isEmpty()
                        ? defaultPlayStoreUrl
                        : notification.getRefUrl()
        ));
        startActivity(intent);
        analytics.logEvent("REF_PLAYSTORE", new EventParams.EventParamsBuilder(activity, analytics).build().toBundle());
    }

    /**
     * Prefers a store link built from the ref URL's refId parameter. For a ref URL with refId=abc,
     * the result is the market link format followed by abc. With no refId, the ref URL is opened
     * as it is. With no notification, the app's own store page opens.
     */
    private void openRefInstall() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        final String defaultPlayStoreUrl = getString(R.string.market_link_format) + MainApplication.getInstance().getPackageName();
        String url = defaultPlayStoreUrl;

        if (notification != null && notification.getRefUrl() != null && !notification.getRefUrl().isEmpty()) {
            url = notification.getRefUrl();
            try {
                Uri uri = Uri.parse(url);
                String refId = uri.getQueryParameter("refId");
                if (refId != null && !refId.isEmpty()) {
                    url = getString(R.string.market_link_format) + refId;
                }
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
        }
        intent.setData(Uri.parse(url));

        startActivity(intent);
        analytics.logEvent("REF_INSTALL", new EventParams.EventParamsBuilder(activity, analytics).build().toBundle());
    }

    /**
     * Opens any URL with ACTION_VIEW and logs it. Its callers pass only non-empty strings.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        analytics.logEvent("OPEN_URL", new EventParams.EventParamsBuilder(activity, analytics).param("url", url).build().toBundle());
    }

    /**
     * Opens the web-view result screen for a query. The key hashes the raw query, the fixed
     * number, the client id and the API key, joined by colons, while the URL carries the encoded
     * query. userToken is appended as a parameter.
     */
    private void openWebSearch(String query) {
        String clientId = AppUtils.Config.getClientId(activity);
        String key = Hashing.hash(String.format("%s:%s:%s:%s", query, 1051, clientId, Constants.apiKey));
        // the query is a path segment, so it is encoded before it goes into the url
        String remoteUrl = String.format("%s/web/s/%s/%s/%s/%s?s=wv&token=%s",
                "https://search.example", Uri.encode(query), 1051, clientId, key, userToken);
        Intent intent = new Intent(getActivity(), WVSearchResultActivity.class);
        intent.putExtra("uri", remoteUrl);
        intent.setData(Uri.parse(remoteUrl));
        startActivity(intent);
        analytics.logEvent("SEARCH_WEBVIEW", new EventParams.EventParamsBuilder(activity, analytics)
                .param("query", query).build().toBundle());
    }

    /**
     * The about dialog opens only if it is not already showing. Its buttons map to the store page
     * (positive), the fan page (negative) and the issue mail (neutral).
     */
    private void showAboutDialog() {
        if (getFragmentManager().findFragmentByTag(TAG_ABOUT_DIALOG) == null) {
            DialogFactory.create(getString(R.string.alert_about_title), null, R.layout.dialog_about, getString(R.string.alert_new_version_ok), getString(R.string.alert_about_fanpage), getString(R.string.alert_new_version_issue), this).show(getFragmentManager(), TAG_ABOUT_DIALOG);
        }
    }

    /**
     * Runs after the dialog is shown so that its layout views exist. It fills in the version name
     * and renders the about text as HTML with clickable links. A missing package info is ignored.
     */
    private void fillAboutDialog(AlertDialog shownDialog) {
        TextView app_version = (TextView) shownDialog.findViewById(R.id.app_version);
        if (app_version != null) {
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

                String version = pInfo.versionName;
                app_version.setText(version);

                View about_text_static_path = shownDialog.findViewById(R.id.about_text_static_path);
                if (about_text_static_path != null) {
                    TextView about_text = (TextView) about_text_static_path;
                    Spanned btext = Html.fromHtml(getString(R.string.about_text));
                    about_text.setMovementMethod(LinkMovementMethod.getInstance());
                    about_text.setText(btext);

                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * The filter dialog has no buttons and opens only once at a time. setupFilterDialog gives it
     * its behaviour and closes it after a choice.
     */
    private void showFilterDialog() {
        if (getFragmentManager().findFragmentByTag(TAG_TORRENT_FILTERING) == null) {
            DialogFactory.create(getString(R.string.search_filter_title), null, R.layout.item_filter_layout, null, null, null, this).show(getFragmentManager(), TAG_TORRENT_FILTERING);
        }
    }

    /**
     * Pins the dialog to the top-right corner without dimming the screen behind it, and pre-checks
     * the current category. The default case covers VIDEO and WATCH_ONLINE. Any failure is logged
     * and leaves the dialog unstyled.
     */
    private void setupFilterDialog(final AlertDialog dialog) {
        try {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.x = 0;
            wl.y = 0;
            window.setAttributes(wl);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            RadioGroup radioFilterGroup = (RadioGroup) dialog.findViewById(R.id.radioFilterGroup);

            switch (category) {
                case AUDIO:
                    radioFilterGroup.check(R.id.radioFilterAudio);
                    break;
                case OTHER:
                    radioFilterGroup.check(R.id.radioFilterOther);
                    break;
                case XXY:
                    radioFilterGroup.check(R.id.radioFilterXxy);
                    break;
                case ALL:
                    radioFilterGroup.check(R.id.radioFilterAll);
                    break;
                case MOVIE_ONLINE:
                    radioFilterGroup.check(R.id.radioFilterMovieOnline);
                    break;
                default:
                    radioFilterGroup.check(R.id.radioFilterVideo);
                    break;
            }
            radioFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int selectedId) {
                    // The handler posts to the UI thread. The 300 ms delay lets the new radio
                    // state show before the dialog closes.
                    final Handler h = new Handler();
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    };

                    switch (selectedId) {
                        case R.id.radioFilterAll:
                            category = TorrentCategory.ALL;
                            break;
                        case R.id.radioFilterAudio:
                            category = TorrentCategory.AUDIO;
                            break;
                        case R.id.radioFilterMovieOnline:
                            category = TorrentCategory.MOVIE_ONLINE;
                            break;
                        case R.id.radioFilterOther:
                            category = TorrentCategory.OTHER;
                            break;
                        case R.id.radioFilterXxy:
                            category = TorrentCategory.XXY;
                            break;
                        default:

                            category = TorrentCategory.VIDEO;
                    }
                    // The search re-runs only if a query has succeeded before. It goes through
                    // search(), so the limit branch and the ad cadence apply to it.
                    if (currentQuery != null && !currentQuery.isEmpty()) {
                        search(currentQuery);
                    }

                    h.postDelayed(r, 300);

                }
            });
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }


    }

    /**
     * Online items, matched by category1 "movie online" or category2 "watch online" ignoring case,
     * get a play icon on the positive button only. Other items get download, copy and share icons
     * on the three buttons.
     */
    private void setupOptionButtons(AlertDialog dialog) {
        if (selectedResult != null && (selectedResult.getCategory1().equalsIgnoreCase("movie online") || selectedResult.getCategory2().equalsIgnoreCase("watch online"))) {
            styleButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE), R.drawable.ic_play_circle_outline_black_24dp);
        } else {
            styleButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE), R.drawable.ic_file_download_black_24dp);
            styleButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), R.drawable.ic_content_copy_black_24dp);
            styleButton(dialog.getButton(DialogInterface.BUTTON_NEUTRAL), R.drawable.ic_share_black_24dp);
        }
    }

    /**
     * Skips a missing button and resource ids below 1. It sets the text colour and puts the icon
     * to the left of the text.
     */
    private void styleButton(Button button, int drawable) {
        if (button != null && drawable >= 1) {
            button.setTextColor(getResources().getColor(R.color.DocumentColor1));
            button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(drawable), null, null, null);
        }
    }

    /**
     * Builds the movie dialog's labels. Copy and share become empty strings when the notification
     * disables magnet sharing. For online items the download label becomes watch online and both
     * others are emptied. The dialog appears only when the result has movie info.
     */
    private void showMovieOptions() {
        String downloadLabel = getString(R.string.alert_movie_option_download);
        String copyLabel = getString(R.string.alert_movie_option_copy_magnet);
        String shareLabel = getString(R.string.alert_movie_option_share_magnet);
        if (notification != null && !notification.isShareMagnet()) {
            copyLabel = "";
            shareLabel = "";
        }
        TorrentResult result = selectedResult;
        if (result != null) {
            if (result.getCategory1().equalsIgnoreCase("movie online") || result.getCategory2().equalsIgnoreCase("watch online")) {
                downloadLabel = getString(R.string.alert_movie_option_watch_online);
                copyLabel = "";
                shareLabel = "";
            }
            MovieInfo movieInfo = result.getMovieInfo();
            if (movieInfo != null) {
                // Fills the info template by replacing $year, $duration and $category, with "n/a"
                // for missing fields. With Year "2010" and a null Runtime, $year becomes 2010 and
                // $duration becomes n/a.
                TorrentOptionsDialog.create(Values.orDefault(movieInfo.Title, result.getName()),
                        Values.orDefault(movieInfo.imdbRating, 0),
                        getString(R.string.movie_info_format)
                                .replace("$year", Values.orDefault(movieInfo.Year, "n/a"))
                                .replace("$duration", Values.orDefault(movieInfo.Runtime, "n/a"))
                                .replace("$category", Values.orDefault(movieInfo.Genre, "n/a")),
                        Values.orDefault(movieInfo.Plot, "n/a"),
                        R.layout.dialog_movie_info,
                        this, movieInfo.Poster, downloadLabel, copyLabel, shareLabel, movieInfo, this)
                        .show(getFragmentManager(), TAG_TORRENT_OPTION);
            }
        }
    }

    /**
     * Fetches the notification on the thread pool and stores it in the notification and
     * lastResultCode fields. It then applies it on the UI thread in onPostExecute.
     */
    class NotificationTask extends AsyncTask {

        private NotificationTask() {
        }

        @Override
        protected void onPostExecute(Object o) {
            applyNotification((Exception) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchNotification((String[]) params);
        }

        protected Exception fetchNotification(String... args) {
            try {
                String clientId = AppUtils.Config.getClientId(activity);

                ApiResponse<Notification> response = MainApplication.getInstance().getApiClient()
                        .getNotification(MainApplication.getInstance().getAppKey(), 1051, clientId)
                        .execute().body();
                // A null body throws here. The exception is returned, and notification keeps its
                // previous value.
                lastResultCode = response.getCode();
                notification = response.getExData();
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        /**
         * Applies the notification on the UI thread. Config values are pushed only when the ads
         * string is present. A dialog appears for a non-success code. The menu is renamed, and the
         * pro flag and ad ids are applied. Any exception is logged.
         */
        protected void applyNotification(Exception error) {
            try {
                if (notification != null && notification.getAds() != null) {
                    AppUtils.Config.setAds(notification.getAds().trim());
                    AppUtils.Config.setShowNative(notification.isShowNative());
                    AppUtils.Config.setLimit(notification.getLimit());
                    AppUtils.Config.setPeriod(notification.getPeriod());
                    AppUtils.Config.setAllow3rd(notification.isAllow3rd());
                    // roundTrip sets the ad cadence used by search() and the scroll listener.
                    AppUtils.Config.roundTrip = notification.getRoundTrip();
                    AppUtils.Config.track = notification.isTrack();
                    if (notification.getHosts() != null) {
                        AppUtils.Config.hosts = notification.getHosts();
                    }

                    // When AppUtils.Config.isInstalled reports false, a non-cancelable dialog
                    // tagged TAG_INSTALL_PLAYSTORE appears. Its positive button opens the store
                    // page.
                    if (!AppUtils.Config.isInstalled(activity)) {
                        DialogFactory dialog = DialogFactory.create(getString(R.string.dlg_hack_out), getString(R.string.dlg_hack_message), 0, getString(R.string.alert_install_torrent_client_btn_install), "", null, SearchTorrentActivityFragment.this);
                        dialog.setCancelable(false);
                        dialog.show(getFragmentManager(), TAG_INSTALL_PLAYSTORE);
                        analytics.logEvent("HACK", new EventParams.EventParamsBuilder(activity, analytics).build().toBundle());
                    }


                }
                // A forced notification shows on every fetch with a non-success code. A cancelable
                // one shows only when its timestamp is newer. For example, with a last timestamp
                // of 100, a cancelable notification stamped 100 is skipped and one stamped 101 is
                // shown.
                if (lastResultCode != ResultCode.SUCCCESS && notification != null) {
                    if (notification.getTs() > lastNotificationTime || !notification.isCancel()) {
                        showNotificationDialog(notification);
                        lastNotificationTime = notification.getTs();
                        notificationShown = true;
                    }
                }

                // Covers the case where the menu was built before the notification arrived.
                // onCreateOptionsMenu covers the reverse order.
                if (notification != null && notification.getMenuText() != null && !notification.getMenuText().isEmpty() && optionsMenu != null) {
                    MenuItem miBuyloi = optionsMenu.findItem(R.id.action_ref_download);
                    if (miBuyloi != null) {
                        miBuyloi.setTitle(notification.getMenuText());
                    }
                }
                if (notification != null && notification.isPro()) {
                    AdHelper.setPro(notification.isPro());
                    if (purchaseManager != null && purchaseManager.getAdManager() != null) {
                        purchaseManager.getAdManager().load(null);
                    }
                }
                // The ad id and the unit id are applied only together, and only when both are
                // non-empty.
                if (notification != null && notification.getAdsId() != null && notification.getAdsId().length() > 0
                        && notification.getAdsUnitId() != null && notification.getAdsUnitId().length() > 0) {
                    AppUtils.Config.setAdsId(notification.getAdsId());
                    AppUtils.Config.setAdsUnitId(notification.getAdsUnitId());
                }
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }

        }
    }

    /**
     * Takes either a query alone or a query and a page string. The UI thread manages the lock and
     * the refresh, and the network request runs in the background.
     */
    class SearchTask extends AsyncTask {

        private SearchTask() {
        }

        @Override
        protected void onPreExecute() {
            // The check and the set of the lock both run on the UI thread, where onPreExecute is
            // called. Cancelling here means onPostExecute is not called, so the lock stays as it
            // was.
            if (isNetworkAvailable()) {
                boolean isLocked = searching.get();
                if (isLocked) {
                    cancel(false);
                    return;
                } else {
                    searching.set(true);
                }
            } else {
                showMessage(getString(R.string.msg_network_unavailable), false);
                cancel(false);
                return;
            }
            // Hands analytics to the host before each request.
            if (listener != null) {
                listener.onAnalyticsReady(analytics);
            }
            if (purchaseManager != null && purchaseManager.isPurchased()) {
                // Purchased users search with their purchase token in place of "free".
                userToken = purchaseManager.getToken();
            }
            // Cleared so that a failed request does not replay the previous response's client
            // action.
            lastResponse = null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return performSearch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSearchFinished((Exception) o);
        }

        /**
         * Queries over 50 characters return without a request. The page defaults to 0. The key
         * hashes query, page, the fixed number, the API key, client id and token, joined by
         * colons. A success code updates results, query, page and the request counter.
         * INVALID_PURCHASE only sets the state, and other codes change nothing. An exception sets
         * ERROR.
         */
        protected Exception performSearch(String... params) {
            try {
                if (params[0].length() > 50) return null;
                int page = 0;
                if (params.length > 1) {
                    page = Values.orDefault(params[1], 0);
                }
                String clientId = AppUtils.Config.getClientId(activity);
                String token = userToken;
                String key = Hashing.hash(
                        String.format("%s:%s:%s:%s:%s:%s", params[0], page, 1051,
                                Constants.apiKey, clientId, token)
                );
                ApiResponse<TorrentResult> response =
                        apiClient.search(params[0], page, 1051, clientId,
                                token, key, category.label).execute().body();
                lastResponse = response;
                if (response.getCode().equals(ResultCode.SUCCCESS)) {
                    allResults = response.getData();
                    // An empty data list counts as EMPTY rather than SUCCESS, but query, page and
                    // the counter still update.
                    if (allResults.size() < 1) {
                        resultState = SearchState.EMPTY;
                    } else {
                        resultState = SearchState.SUCCESS;
                    }
                    currentQuery = params[0];
                    currentPage = response.getPage();
                    lastLoadMoreTime = System.currentTimeMillis();
                    // Counts successful requests only. The ad cadence checks this counter against
                    // roundTrip.
                    AppUtils.Config.requestCounter++;
                } else if (response.getCode().equals(ResultCode.INVALID_PURCHASE)) {
                    resultState = SearchState.INVALID_PURCHASE;
                }
            } catch (Exception e) {
                resultState = SearchState.ERROR;
                return e;
            }
            return null;
        }

        /**
         * Releases the lock first, so a later failure in this method cannot keep searches blocked.
         * It then refreshes the list, reports the error or null, saves the tracker, logs the
         * search, reports usage and finally runs any server-requested client action.
         */
        protected void onSearchFinished(Exception error) {
            try {
                searching.set(false);
                refreshResults();
                if (listener != null) {
                    listener.onSearchError(error);
                }
                pageTracker.recordRequest();
                saveSearchState(pageTracker);
                analytics.setUserProperty("token", userToken);
                analytics.logEvent("SEARCH", new EventParams.EventParamsBuilder(activity, analytics)
                        .param("query", currentQuery)
                        .param("page", currentPage)
                        .build().toBundle());
                int usage = AppUtils.Config.getUsage(activity);
                new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), userToken, usage),
                        "999002"});
                lastSearchTime = System.currentTimeMillis();
                handleApiResponse(lastResponse);
            } catch (Exception aex) {
                AppUtils.logError(aex);
            }


        }
    }

    /**
     * Request count and time of the last request. loadSearchState and saveSearchState persist
     * them, and recordRequest updates both after each search.
     */
    class PageTracker {
        public long lastRequestTime;
        public int requestCount;

        public PageTracker() {
            lastRequestTime = System.currentTimeMillis();
            requestCount = 0;
        }

        public PageTracker(long last, int count) {
            this.lastRequestTime = last;
            this.requestCount = count;
        }

        public void recordRequest() {
            this.requestCount++;
            this.lastRequestTime = System.currentTimeMillis();
        }
    }

    /**
     * Fetches suggestions for the debounced query text and swaps them into the search view's
     * adapter.
     */
    public class SuggestionTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Purchased users request suggestions with their purchase token.
            if (purchaseManager != null && purchaseManager.isPurchased()) {
                userToken = purchaseManager.getToken();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSuggestions((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            updateSuggestions((MatrixCursor) o);
        }

        /**
         * Server suggestions become rows with their list index as _id. The typed query is then
         * appended as the last row, with _id equal to the row count. For ["a","b"] the rows are
         * (0,a), (1,b), (2,query). On any exception it returns null.
         */
        protected MatrixCursor fetchSuggestions(String... params) {
            try {
                MatrixCursor cursor = new MatrixCursor(SUGGESTION_COLUMNS);
                String clientId = AppUtils.Config.getClientId(activity);
                String key = Hashing.hash(String.format("%s:%s:%s:%s:%s", params[0], 1051, Constants.apiKey, clientId, userToken));
                ApiResponse<String> response = apiClient.getSuggestions(params[0], key, 1051, clientId, userToken).execute().body();
                if (response.getCode().equals(ResultCode.SUCCCESS)) {
                    List<String> suggestionList = response.getData();
                    if (suggestionList != null && !suggestionList.isEmpty()) {
                        for (int i = 0; i < suggestionList.size(); i++) {
                            cursor.addRow(new Object[]{i, suggestionList.get(i)});
                        }
                        if (cursor.getCount() < 1) {
                            cursor.addRow(new Object[]{0, params[0]});
                        }
                    }
                }
                cursor.addRow(new Object[]{cursor.getCount(), params[0]});
                return cursor;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * A null cursor from a failed fetch empties the suggestion list.
         */
        protected void updateSuggestions(MatrixCursor cursor) {
            try {
                searchView.getSuggestionsAdapter().changeCursor(cursor);
            } catch (Exception aex) {
                AppUtils.logError(aex);
            }

        }
    }

    /**
     * Payment dialog tagged TAG_CHECK_OUT, so its positive button opens the payment URL or the
     * checkout. The event carries the selected result's details when there is one, and the usage
     * report falls back to userToken when nothing is selected.
     */
    private void showPaymentSetup() {
        try {
            DialogFactory.create(getString(R.string.alert_pay_title), getString(R.string.alert_pay_msg_tablet), 0, getString(R.string.alert_pay_close), getString(R.string.alert_btn_cancel), null, SearchTorrentActivityFragment.this).show(getFragmentManager(), TAG_CHECK_OUT);
            EventParams.EventParamsBuilder builder = new EventParams.EventParamsBuilder(activity, analytics);
            if (selectedResult != null) {
                builder.param("name", selectedResult.getName())
                        .param("title", selectedResult.getMovieInfo() != null ? selectedResult.getMovieInfo().Title : "")
                        .param("id", selectedResult.getId());
            }
            analytics.logEvent("PAYMENT_SETUP", builder.build().toBundle());
            new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), "paymentSetup", selectedResult != null ? selectedResult.getId() : userToken),
                    "999008"});
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Opens a mailto link to the developer address. The subject combines the app name and the
     * client id.
     */
    private void sendIssueMail() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String clientId = AppUtils.Config.getClientId(activity);
        String emailUrl = String.format("mailto:%s?subject=%s - Issue No. %s",
                getString(R.string.developer_email), getString(R.string.app_name), clientId);
        intent.setData(Uri.parse(emailUrl));
        startActivity(intent);
        analytics.logEvent("MAIL", new EventParams.EventParamsBuilder(activity, analytics).param("url", emailUrl).build().toBundle());
    }

    /**
     * The Unity Ads listener callbacks are left empty, so ad lifecycle events need no handling
     * here.
     */
    @Override
    public void onUnityAdsReady(String s) {

    }

    @Override
    public void onUnityAdsStart(String s) {

    }

    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }

    /**
     * Unpurchased users get the payment dialog. With write permission granted and fewer than 70
     * seconds since the last download, a message shows the seconds left. Otherwise
     * DownloadActivity starts for a result. Without the permission, the cooldown is not checked.
     */
    @Override
    public void onDownloadClicked(View torrentItemView, final String remoteUrl) {
        if (purchaseManager != null && !purchaseManager.isPurchased()) {
            showPaymentSetup();
        } else {
            long now = System.currentTimeMillis();
            long diff = now - lastDownloadTime;
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && diff < downloadCooldownMs) {
                String text = String.format(getString(R.string.msg_subtitle_download_cooldown), String.valueOf((downloadCooldownMs - diff) / 1000));
                showMessage(text, false);
            } else {
                Intent intent = new Intent(getActivity(), DownloadActivity.class);
                intent.putExtra("uri", remoteUrl);
                intent.setData(Uri.parse(remoteUrl));
                startActivityForResult(intent, DownloadActivity.REQUEST_CODE);
            }
        }
        // Reported in every branch, including when the payment dialog opened.
        new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), "downloadSubs", userToken),
                "999009"});
    }

    /**
     * Forwards every result to the purchase manager first, so purchase flows complete. Only a
     * RESULT_OK from DownloadActivity restarts the download cooldown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (purchaseManager != null) {
            purchaseManager.handleActivityResult(requestCode, resultCode, data);
            purchaseManager.resume();
        }
        if (requestCode == DownloadActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                lastDownloadTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Saves the last download time so that onActivityCreated can restore the cooldown.
        MainApplication.getInstance().getSettings().putLong(PrefKeys.Key.LAST_DOWNLOAD_SUBS, lastDownloadTime);
        super.onDestroy();
    }

    /**
     * Runs after each in-app search. With no response or no client action, nothing happens.
     * SHOW_BUY_PRO opens payment with the server message or the default text. SHOW_MESSAGE shows a
     * snackbar. SHOW_DIALOG and OPEN_URL show a dialog only when the message is non-empty.
     */
    private void handleApiResponse(ApiResponse response) {
        if (response == null || response.getClientAction() == null) return;
        switch (response.getClientAction()) {
            case SHOW_BUY_PRO:
                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                    showPaymentDialog(response.getMessage());
                } else {
                    showPaymentSetup();
                }
                break;
            case SHOW_MESSAGE:
                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                    showMessage(response.getMessage(), false);
                }
                break;
            case SHOW_DIALOG:
                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                    // The tag "TAG_SERVER_ALERT" matches none of the checks in the click
                    // callbacks, so this dialog's button runs no action here.
                    DialogFactory.create(getString(R.string.alert_install_torrent_client_title)
                            , response.getMessage()
                            , 0
                            , getString(R.string.alert_btn_ok)
                            , null, null, SearchTorrentActivityFragment.this).show(getFragmentManager(), "TAG_SERVER_ALERT");
                }
                break;
            case OPEN_URL:
                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                    // Tagged TAG_OPEN_URL, so its positive button opens lastResponse's client
                    // data. The button label comes from the notification's urlAction, or OK.
                    DialogFactory.create(getString(R.string.alert_install_torrent_client_title)
                            , response.getMessage()
                            , 0
                            , notification != null && notification.getUrlAction() != null && !notification.getUrlAction().isEmpty() ? notification.getUrlAction() : getString(R.string.alert_btn_ok)
                            , getString(R.string.alert_btn_dismiss), null, SearchTorrentActivityFragment.this).show(getFragmentManager(), TAG_OPEN_URL);
                }
                break;
        }
    }

    /**
     * Same as showPaymentSetup, but with the server's message as the body. It uses the same tag,
     * event name and usage code.
     */
    private void showPaymentDialog(String message) {
        try {
            DialogFactory.create(getString(R.string.alert_pay_title), message, 0, getString(R.string.alert_pay_close), getString(R.string.alert_btn_cancel), null, SearchTorrentActivityFragment.this).show(getFragmentManager(), TAG_CHECK_OUT);
            EventParams.EventParamsBuilder builder = new EventParams.EventParamsBuilder(activity, analytics);
            if (selectedResult != null) {
                builder.param("name", selectedResult.getName())
                        .param("title", selectedResult.getMovieInfo() != null ? selectedResult.getMovieInfo().Title : "")
                        .param("id", selectedResult.getId());
            }
            analytics.logEvent("PAYMENT_SETUP", builder.build().toBundle());
            new AppUtils.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{String.format("%s---%s---%s", AppUtils.Config.getClientId(activity), "paymentSetup", selectedResult != null ? selectedResult.getId() : userToken),
                    "999008"});
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }
}
