/*
 * Hooks the app into Adjust attribution and turns JS event requests into tracked events. start
 * picks the environment from Constants.IS_TEST, registers a listener that copies the tracker name
 * and token into Constants, starts the SDK, then asks for the Google ad id and stores it in
 * Constants.gps_adid. Both callbacks write shared static fields that other code reads later, so
 * those fields keep their earlier values until the SDK calls back.
 */
package com;

import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adjust attribution: start fills Constants' tracker and ad id fields, uploadToAdjust tracks the
 * events JS sends.
 */
public class AdjustSDK {
    public static final String APP_TOKEN = "adjust_app_token";

    public static void start(Context context) {
        // Test builds report to Adjust's sandbox environment, all others to production.
        String environment = Constants.IS_TEST ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(context, APP_TOKEN, environment);
        // The listener is set before initSdk so that an attribution delivered while the SDK starts
        // is not missed.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                Constants.trackerName = attribution.trackerName;
                Constants.trackerToken = attribution.trackerToken;
            }
        });
        Adjust.initSdk(config);
        // The ad id arrives through a callback, so gps_adid may still be unset for a while after
        // start returns.
        Adjust.getGoogleAdId(context, new OnGoogleAdIdReadListener() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                Constants.gps_adid = googleAdId;
            }
        });
    }

    /**
     * Json is {"eventToken":"abc123","revenue":0.99,"currency":"USD"}; revenue and currency are
     * optional. JSON that does not parse or lacks eventToken is logged and tracks nothing.
     */
    public static void uploadToAdjust(String Json) {
        try {
            JSONObject json = new JSONObject(Json);
            // getString throws JSONException when eventToken is absent, which is how such input
            // ends in the catch below.
            AdjustEvent event = new AdjustEvent(json.getString("eventToken"));
            if (json.has("revenue")) {
                // getDouble throws if revenue is not a number, so the whole event is dropped
                // rather than tracked without revenue.
                event.setRevenue(json.getDouble("revenue"), json.optString("currency"));
            }
            Adjust.trackEvent(event);
        } catch (JSONException e) {
            Log.e("AdjustSDK", "bad event: " + Json, e);
        }
    }
}
