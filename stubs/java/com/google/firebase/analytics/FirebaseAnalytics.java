/*
 * Stand-in for Firebase Analytics, which is not served here. It keeps what the app logs in
 * memory (events with their parameters, user properties) instead of sending it anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /**
     * Logged events, oldest first: each the event name and its parameters.
     */
    public final List<Map.Entry<String, Bundle>> events = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();

    /**
     * This stub ignores the context, so getInstance(null) works here, whereas the real library
     * builds its instance from the context it is given.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new HashMap.SimpleEntry<>(name, params));
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
