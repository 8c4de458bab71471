/*
 * Runs the launcher activity under Robolectric with SearchServer up, and waits until the
 * background notification retitles the ref-download menu item. It then prints the toolbar title,
 * each menu item's title, every visible text and the texts of any showing dialog. Finally it
 * renders the decor view into target/screen.png. The NATIVE graphics mode lets draw produce real
 * pixels.
 */
package com.j.android.ezt;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.SearchServer;

/**
 * The start: runs the app in Robolectric as a device would (MainApplication and the launcher
 * activity from the manifest) against the server stand-in, prints what the screen shows and writes
 * it to target/screen.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        SearchServer.start();
        // setup runs create, start, post-create, resume and visible, so the toolbar, menu and
        // window exist on return.
        SearchTorrentActivity activity = Robolectric.buildActivity(SearchTorrentActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        String defaultTitle = activity.getString(R.string.menu_ref_download);
        // the notification arrives on a background task: wait until it retitles the ref-download item
        for (int i = 0; i < 100 && (toolbar.getMenu().findItem(R.id.action_ref_download) == null
                || defaultTitle.equals(toolbar.getMenu().findItem(R.id.action_ref_download).getTitle().toString())); i++) {
            // Each pass runs queued main-thread work and then sleeps 100 ms; after 100 passes,
            // about 10 seconds, the test goes on even if the title never changed.
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // A last idle delivers anything posted during the final sleep.
        ShadowLooper.idleMainLooper();
        System.out.println("Toolbar: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        print(activity.getWindow().getDecorView());
        // Only the most recent dialog is printed, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts, such as blank buttons, print nothing; children are then visited depth
        // first, in order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
