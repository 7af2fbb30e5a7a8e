// Stand-in for Firebase Crashlytics, which is not served. It keeps custom keys and log lines,
// queues a report on recordException while collection is enabled, and sendUnsentReports logs
// each queued report in place of uploading it.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> keys = new LinkedHashMap<>();
    private final List<String> lines = new ArrayList<>();
    private final List<String> unsent = new ArrayList<>();
    private boolean enabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void setCustomKey(String key, boolean value) {
        keys.put(key, value);
    }

    public synchronized void log(String message) {
        lines.add(message);
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void recordException(Throwable throwable) {
        if (enabled) {
            unsent.add("keys=" + keys + " log=" + lines + " exception=" + throwable);
        }
    }

    public synchronized void sendUnsentReports() {
        for (String report : unsent) {
            Log.i("FirebaseCrashlytics", report);
        }
        unsent.clear();
    }
}
