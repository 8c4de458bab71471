/*
 * Shows an interstitial through Unity Ads and logs an AD_LOAD analytics event naming the network
 * and the placement used. Its settings object is the same instance AppUtils.Config mutates, so
 * later setter calls change what the next load uses. showAd is the same as load.
 */
package unnamed;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.ads.UnityAds;

/**
 * Shows interstitial ads through Unity Ads, never to a pro or paying user.
 */
public class AdManager {
    private final AdSettings settings;
    private final Activity activity;
    private final String placementId;
    private final FirebaseAnalytics analytics;

    public AdManager(AdSettings settings, Activity activity, String placementId, FirebaseAnalytics analytics) {
        this.settings = settings;
        this.activity = activity;
        this.placementId = placementId;
        this.analytics = analytics;
    }

    /**
     * Loads an interstitial and shows it, unless the server said pro or the user has paid.
     */
    public void load(AdHelper helper) {
        // && binds tighter than ||: ads are skipped when the static pro flag is set, or when a
        // helper is given and reports a purchase; with a null helper only the flag counts.
        if (AdHelper.pro || helper != null && helper.isPurchased()) {
            return;
        }
        // Values.orDefault chooses between the server's adsUnitId and the placement id given to
        // the constructor.
        String placement = Values.orDefault(settings.adsUnitId, placementId);
        UnityAds.show(activity, placement);
        analytics.logEvent("AD_LOAD", new EventParams.EventParamsBuilder(activity, analytics)
                .param("network", settings.ads)
                .param("placement", placement)
                .build().toBundle());
    }

    public void showAd(AdHelper helper) {
        load(helper);
    }
}
