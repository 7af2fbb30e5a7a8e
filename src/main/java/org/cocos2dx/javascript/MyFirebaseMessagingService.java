/*
 * Each refreshed push token is passed unchanged to Constants.setPushToken, and the static helpers
 * act on the shared Crashlytics instance, so they need no service object.
 */
package org.cocos2dx.javascript;

import com.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives new push tokens, and sends the JS error reports to Crashlytics.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Constants.setPushToken(token);
    }

    public static void recordJSError(String tag, String content) {
        // Recorded as a non-fatal exception with the message "tag: content", e.g. "TypeError: x is
        // undefined".
        FirebaseCrashlytics.getInstance().recordException(new Exception(tag + ": " + content));
    }

    public static void setCrashlyticsCollectionEnabled(boolean enabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }
}
