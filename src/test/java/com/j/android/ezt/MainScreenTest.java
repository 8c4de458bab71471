/*
 * Opens the app without answering the install check, then checks the first screen. The checks
 * cover the toolbar title, the menu items, the ref-download title, the empty list view, the
 * AppUtils values set during launch and the install dialog that is still showing.
 */
package com.j.android.ezt;

import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTest {

    @Test
    public void startShowsToolbarMenuAndEmptyListAndAppliesNotification() {
        open();
        assertEquals("Search torrent", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        for (int id : new int[]{R.id.action_search, R.id.action_bookmarks, R.id.action_filter, R.id.action_buy_pro,
                R.id.action_top_rated, R.id.action_newest, R.id.action_about}) {
            assertNotNull(menuItem(id));
        }
        assertEquals("Install the torrent client", menuItem(R.id.action_ref_download).getTitle().toString());
        // No search has run yet, so the list is empty and its empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(3, unnamed.AppUtils.Config.roundTrip);
        assertTrue(unnamed.AppUtils.instance.isWhitelisted("https://search.example/web/s/x"));
        // not installed from the store: the licence check stands in the way
        assertNotNull(dialog("TAG_INSTALL_PLAYSTORE"));
    }
}
