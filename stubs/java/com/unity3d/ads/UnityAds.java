/*
 * Stand-in for Unity Ads (not served here; an ad service is not rebuilt). initialize keeps the game
 * id and listener; show "plays" an ad at once: it counts it and tells the listener it started and
 * finished. Before initialize, show shows nothing.
 */
package com.unity3d.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class UnityAds {
    public enum FinishState {ERROR, SKIPPED, COMPLETED}

    public enum UnityAdsError {NOT_INITIALIZED, SHOW_ERROR}

    private static String gameId;
    private static IUnityAdsListener listener;
    /**
     * The placements of the ads shown, oldest first.
     */
    public static final List<String> shown = new ArrayList<>();

    public static void initialize(Activity activity, String id, IUnityAdsListener adsListener) {
        gameId = id;
        listener = adsListener;
        // This stub reports readiness at once, inside initialize, whereas the real SDK reports it
        // later, after loading ads in the background.
        listener.onUnityAdsReady(id);
    }

    public static void show(Activity activity, String placementId) {
        if (gameId == null) {
            return;
        }
        shown.add(placementId);
        listener.onUnityAdsStart(placementId);
        listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }
}
