// Stand-in for the Adjust attribution SDK, which is not served. No attribution server is here:
// the attribution and Google ad id a device would be given sit in static fields that only a
// test's own call sets, and are handed on when set. trackEvent logs the event.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    public static AdjustAttribution attribution;
    public static String googleAdId;

    public static void initSdk(AdjustConfig config) {
        if (attribution != null && config.attributionListener != null) {
            config.attributionListener.onAttributionChanged(attribution);
        }
    }

    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        if (googleAdId != null) {
            listener.onGoogleAdIdRead(googleAdId);
        }
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "event " + event.eventToken + " revenue " + event.revenue + " " + event.currency);
    }
}
