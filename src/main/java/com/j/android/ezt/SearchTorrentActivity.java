/*
 * Launcher activity that lays out a fragment container, tints the status bar and hosts
 * SearchTorrentActivityFragment, acting as that fragment's SearchListener for errors and analytics
 * setup.
 */
package com.j.android.ezt;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.j.android.ezt.core.utils.Utils;
import com.j.android.ezt.fragments.SearchTorrentActivityFragment;

import unnamed.AppUtils;

/**
 * The launcher: hosts the search fragment.
 */
public class SearchTorrentActivity extends AppCompatActivity implements SearchTorrentActivityFragment.SearchListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_torrent);
        Utils.showColoredStatusBar_KitKat(this);
        // Only on a fresh start: after re-creation the fragment manager restores the existing
        // fragment, and adding one here would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SearchTorrentActivityFragment())
                    .commit();
        }
    }

    @Override
    public void onSearchError(Exception error) {
        // A null error is ignored; any other error is only logged.
        if (error != null) {
            AppUtils.logError(error);
        }
    }

    @Override
    public void onAnalyticsReady(FirebaseAnalytics analytics) {
        // Tags the analytics user with the device id from Config.getClientId, which creates and
        // stores that id on its first call.
        analytics.setUserProperty("clientId", AppUtils.Config.getClientId(this));
    }
}
