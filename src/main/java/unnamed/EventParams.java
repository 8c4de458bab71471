/*
 * Collects an analytics event's parameters in one Bundle through EventParamsBuilder. The builder's
 * constructor puts the client id under "cid" before any param call. build wraps that same Bundle
 * without copying it, so a param added after build still shows in the built EventParams.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The parameters of an analytics event; each carries the client id.
 */
public class EventParams {
    private final Bundle bundle;

    private EventParams(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle toBundle() {
        return bundle;
    }

    public static class EventParamsBuilder {
        private final Bundle bundle = new Bundle();

        public EventParamsBuilder(Context context, FirebaseAnalytics analytics) {
            bundle.putString("cid", AppUtils.Config.getClientId(context));
        }

        public EventParamsBuilder param(String key, Object value) {
            // Every value is stored as text through String.valueOf, so 3 becomes "3" and null
            // becomes "null"; readers must use getString, and a repeated key keeps the last value.
            bundle.putString(key, String.valueOf(value));
            return this;
        }

        public EventParams build() {
            return new EventParams(bundle);
        }
    }
}
