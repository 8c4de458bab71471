/*
 * Base for the app's Robolectric tests. Before each test it starts SearchServer and makes
 * AsyncTasks run on the calling thread. It also resets the static state that would otherwise carry
 * over between tests in one JVM: analytics events, shown ads, the purchase token, the counters and
 * the search fragment's private flags. Helpers drive the app by menu id, dialog fragment tag and
 * search query, idling the main looper after each action so its effects are in place before any
 * assert. Helpers that read activity need open() or start() to have run first.
 */
package com.j.android.ezt;

import android.app.FragmentManager;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.j.android.ezt.fragments.SearchTorrentActivityFragment;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import billing.BillingService;
import stubserver.SearchServer;
import unnamed.AdHelper;
import unnamed.AppUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would, against the server stand-in, with AsyncTasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected SearchTorrentActivity activity;
    protected ActivityController<SearchTorrentActivity> controller;

    @Before
    public void resetProcess() throws Exception {
        SearchServer.start();
        // Runnable::run executes each task's background work inline instead of on a thread pool,
        // so no test has to wait for it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FirebaseAnalytics.getInstance(null).events.clear();
        UnityAds.shown.clear();
        BillingService.setPurchaseToken(null);
        BillingService.checkouts = 0;
        AdHelper.setPro(false);
        AppUtils.Config.requestCounter = 0;
        AppUtils.instance.adCounter = 0;
        // These statics are private to the fragment, so reflection resets them: searching gets a
        // fresh AtomicBoolean, a long field gets 0L, and any other field gets false.
        for (String name : new String[]{"lastLoadMoreTime", "notificationShown", "lastNotificationTime", "searching"}) {
            Field field = SearchTorrentActivityFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("searching") ? new AtomicBoolean() : field.getType() == long.class ? (Object) 0L : false);
        }
    }

    /**
     * Opens the launcher activity as a device would.
     */
    protected void open() {
        // setup runs the full lifecycle from create to visible; idle then runs the work posted
        // during launch.
        controller = Robolectric.buildActivity(SearchTorrentActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Opens the launcher activity and answers the install check the start shows.
     */
    protected void start() {
        open();
        // Answering the install check starts the store listing; popping that intent leaves
        // nextStarted with only the test's own starts.
        click("TAG_INSTALL_PLAYSTORE", AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).getNextStartedActivity();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.search_results_list);
    }

    /**
     * The load-more throttle reads the wall clock, which Robolectric's clock does not move: ages the
     * last load past it.
     */
    protected static void age() throws Exception {
        Field last = SearchTorrentActivityFragment.class.getDeclaredField("lastLoadMoreTime");
        last.setAccessible(true);
        // Moves the stored time 6000 ms back, so 1000 becomes -5000 and the next load-more looks
        // six seconds older.
        last.set(null, last.getLong(null) - 6000);
    }

    protected MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected static JsonObject notification() {
        // Tests add or remove properties here before launching, to vary the notification settings
        // the app receives.
        return SearchServer.settings.getAsJsonObject("notification");
    }

    protected SearchView searchView() {
        return (SearchView) menuItem(R.id.action_search).getActionView();
    }

    protected void submit(String query) {
        // Passing true submits the query, firing the query listener as a keyboard search would.
        searchView().setQuery(query, true);
        idle();
    }

    protected AlertDialog dialog(String tag) {
        FragmentManager manager = activity.getFragmentManager();
        android.app.DialogFragment shown = (android.app.DialogFragment) manager.findFragmentByTag(tag);
        // Null when no fragment has the tag; message and click then fail with a
        // NullPointerException.
        return shown == null ? null : (AlertDialog) shown.getDialog();
    }

    protected String message(String tag) {
        return ((TextView) dialog(tag).findViewById(android.R.id.message)).getText().toString();
    }

    protected void click(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        idle();
    }

    protected String snackbar() {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null while no snackbar has been shown.
        return text == null ? null : text.getText().toString();
    }

    protected Intent nextStarted() {
        // Each call removes the intent it returns, so successive calls see successive starts; it
        // returns null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
