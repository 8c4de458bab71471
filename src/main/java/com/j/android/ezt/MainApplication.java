/*
 * Holds the app-wide objects. onCreate stores the Application in the static instance, then builds
 * the Retrofit implementation of Constants over the shared AppUtils.http client with Gson
 * conversion, and opens the bookmark store and the settings. getInstance returns null until
 * onCreate has run, and AppUtils.Config.isOverLimit depends on it.
 */
package com.j.android.ezt;

import android.app.Application;

import com.j.android.ezt.core.storage.BookmarkStorage;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import unnamed.AppUtils;
import unnamed.Constants;
import unnamed.PrefKeys;

public class MainApplication extends Application {
    private static final String APP_KEY = "ezt-android";
    private static MainApplication instance;

    private Constants apiClient;
    private BookmarkStorage bookmarkStorage;
    private PrefKeys settings;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Each Constants method becomes a GET against the base URL with its @Query parameters, and
        // Gson parses the reply into an ApiResponse.
        apiClient = new Retrofit.Builder()
                .baseUrl("http://host.example/")
                .client(AppUtils.http)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Constants.class);
        bookmarkStorage = new BookmarkStorage(this);
        settings = new PrefKeys(this);
    }

    public Constants getApiClient() {
        return apiClient;
    }

    /**
     * The key the server knows this app by.
     */
    public String getAppKey() {
        return APP_KEY;
    }

    public BookmarkStorage getBookmarkStorage() {
        return bookmarkStorage;
    }

    public PrefKeys getSettings() {
        return settings;
    }
}
