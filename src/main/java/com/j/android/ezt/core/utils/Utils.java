/*
 * Two static styling helpers that both read the app's colorPrimaryDark resource: one for the
 * window's status bar, one for a Snackbar.
 */
package com.j.android.ezt.core.utils;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.j.android.ezt.R;

public class Utils {

    /**
     * Colours the status bar with the app's colour.
     */
    public static void showColoredStatusBar_KitKat(Activity activity) {
        // Without this window flag the system does not draw the colour passed to
        // setStatusBarColor.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    /**
     * Gives a snackbar the app's colours.
     */
    public static void defaultSnackbar(Snackbar snackbar, Activity activity) {
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        // White action text stays readable on the dark background.
        snackbar.setActionTextColor(Color.WHITE);
    }
}
