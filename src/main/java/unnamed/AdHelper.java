/*
 * Handles the pro purchase and the ad manager for one activity. init must run before getAdManager
 * returns anything but null. Purchase state is read afresh from BillingService's token on every
 * check. resume reports PURCHASED each time a token exists, so the listener can hear it more than
 * once. The static pro flag is a separate switch that AdManager checks along with the purchase.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.j.android.ezt.R;

import billing.BillingService;

/**
 * The pro purchase through the store's billing service, and the ads that only free users see.
 */
public class AdHelper {
    /**
     * The activity passes results for this request code to handleActivityResult; other codes and
     * non-OK results are ignored.
     */
    public static final int REQUEST_CHECKOUT = 1001;
    private static final String SKU_PRO = "pro";
    /**
     * Set when the server's notification says pro: then no ads show.
     */
    static boolean pro;

    private final Activity activity;
    private AdManager adManager;
    private Listener listener;

    public interface Listener {
        void onAdEvent(AdEvent event);
    }

    public AdHelper(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        adManager = new AdManager(AppUtils.Config.getClientInfo(activity), activity,
                activity.getString(R.string.unityActionLike), FirebaseAnalytics.getInstance(activity));
    }

    public boolean isPurchased() {
        return BillingService.getPurchaseToken() != null;
    }

    public String getToken() {
        return BillingService.getPurchaseToken();
    }

    public void showCheckout() {
        // When checkout returns true the purchase is re-checked at once; otherwise only
        // handleActivityResult triggers the check.
        if (BillingService.checkout(SKU_PRO)) {
            resume();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECKOUT && resultCode == Activity.RESULT_OK) {
            resume();
        }
    }

    /**
     * Reports a purchase to the listener.
     */
    public void resume() {
        if (isPurchased() && listener != null) {
            listener.onAdEvent(AdEvent.PURCHASED);
        }
    }

    /**
     * Sets the listener and reports a purchase that already exists to it.
     */
    public void setListener(Listener listener) {
        // The listener is stored first so the immediate resume can reach it.
        this.listener = listener;
        resume();
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public static void setPro(boolean value) {
        pro = value;
    }

    /**
     * The purchase token searches are signed with, "free" while unpaid.
     */
    public static String getUserToken() {
        return Values.orDefault(BillingService.getPurchaseToken(), "free");
    }
}
