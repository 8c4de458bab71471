/*
 * Gathers process-wide state: one OkHttpClient shared by the API client, downloads and tracking;
 * page and ad counters on a singleton; and Config. Config keeps static settings from the server's
 * notification and uses SharedPreferences for the device id and use counts. Static values reset
 * when the process restarts; only what Config writes to its preferences file persists. FetchTask
 * sends one tracking request on a background thread, and only while Config.track is on.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.j.android.ezt.MainApplication;

import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUtils {
    /**
     * The single instance carries the counters; callers read and change its public fields
     * directly.
     */
    public static final AppUtils instance = new AppUtils();
    /**
     * The one HTTP client of the app.
     */
    public static final OkHttpClient http = new OkHttpClient();

    /**
     * Pages the web view has opened, and every how many of them an ad shows.
     */
    public int adCounter = 0;
    public int adInterval = 5;

    public int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * Whether the url's host is one the server's notification lets the web view load.
     */
    public boolean isWhitelisted(String url) {
        // Host names match in full and ignoring case, so a subdomain does not match its listed
        // parent domain.
        String host = Uri.parse(url).getHost();
        // A url without a host, or no host list received yet, allows nothing.
        if (host == null || Config.hosts == null) {
            return false;
        }
        for (String allowed : Config.hosts) {
            if (host.equalsIgnoreCase(allowed)) {
                return true;
            }
        }
        return false;
    }

    public static void logError(Exception ex) {
        Log.e("AppUtils", String.valueOf(ex.getMessage()), ex);
    }

    /**
     * The settings the server's notification sends, and the device's id and usage.
     */
    public static class Config {
        private static final String STORE_INSTALLER = "com.android.vending";
        /**
         * The setters below change this one object, and getClientInfo hands out this same
         * instance, so an AdManager sees later changes.
         */
        private static final AdSettings adSettings = new AdSettings();
        /**
         * With the default 0, isOverLimit returns true for any usage count until setLimit raises
         * it.
         */
        private static int limit = 0;
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        private static long period = 24 * 60 * 60 * 1000L;
        private static boolean allow3rd;
        public static int requestCounter = 0;
        public static int roundTrip = 10;
        public static boolean track = false;
        public static List<String> hosts;

        public static void setAds(String ads) {
            adSettings.ads = ads;
        }

        public static void setShowNative(boolean showNative) {
            adSettings.showNative = showNative;
        }

        public static void setAdsId(String adsId) {
            adSettings.adsId = adsId;
        }

        public static void setAdsUnitId(String adsUnitId) {
            adSettings.adsUnitId = adsUnitId;
        }

        public static void setLimit(int value) {
            limit = value;
        }

        public static void setPeriod(long value) {
            period = value;
        }

        public static void setAllow3rd(boolean value) {
            allow3rd = value;
        }

        public static AdSettings getClientInfo(Context context) {
            return adSettings;
        }

        private static SharedPreferences preferences(Context context) {
            return context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }

        /**
         * The id the server knows this device by, made once and kept.
         */
        public static String getClientId(Context context) {
            SharedPreferences preferences = preferences(context);
            String id = preferences.getString("clientId", null);
            // Made on first call and kept across launches; dropping the four hyphens of a
            // 36-character UUID leaves 32 hex characters.
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("clientId", id).apply();
            }
            return id;
        }

        private static int usage(SharedPreferences preferences) {
            // A missing start reads as 0, so with the default one-day period the first check finds
            // the period over and the count at 0.
            long start = preferences.getLong("usageStart", 0);
            // Nothing is reset here; an expired period only reads as 0 until getUsage writes a new
            // count.
            return System.currentTimeMillis() - start > period ? 0 : preferences.getInt("usage", 0);
        }

        /**
         * Counts one use and returns the uses of the current period; a new period starts at zero.
         */
        public static int getUsage(Context context) {
            SharedPreferences preferences = preferences(context);
            // Example: a stored count of 3 inside the period gives 4; a period that has run out
            // reads as 0, so the call stores 1.
            int usage = usage(preferences) + 1;
            SharedPreferences.Editor editor = preferences.edit().putInt("usage", usage);
            // The start is stamped only when the count restarts at 1, so a period runs from its
            // first use.
            if (usage == 1) {
                editor.putLong("usageStart", System.currentTimeMillis());
            }
            editor.apply();
            return usage;
        }

        public static boolean isOverLimit() {
            // Reads without counting; it goes through the Application instance, so it needs
            // MainApplication.onCreate to have run.
            return usage(preferences(MainApplication.getInstance())) >= limit;
        }

        /**
         * The licence check: whether the app was installed from the store.
         */
        public static boolean isInstalled(Context context) {
            // equals is called on the constant, so a null installer name gives false instead of
            // throwing.
            return STORE_INSTALLER.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        }

        public static boolean isRefInstalled(Context context, String packageName) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Reports an event ("clientId---what---value") with its code to the server, when the
     * notification turns tracking on.
     */
    public static class FetchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // With tracking off the task returns false without using the network.
            if (!Config.track) {
                return false;
            }
            // params[0], the event string, goes out as r and params[1], its code, as c; HttpUrl
            // encodes both.
            HttpUrl url = HttpUrl.get("http://host.example/api/track").newBuilder()
                    .addQueryParameter("r", params[0])
                    .addQueryParameter("c", params[1])
                    .build();
            // try-with-resources closes the response; only a 2xx status gives true, and network
            // errors are logged and give false.
            try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
                return response.isSuccessful();
            } catch (Exception ex) {
                logError(ex);
                return false;
            }
        }
    }
}
