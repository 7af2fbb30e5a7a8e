/*
 * Robolectric tests for the bridge calls that reach outside services: the push token, JS error
 * reports to Crashlytics, Adjust attribution and events, picture upload to OSS, and sharing to
 * messaging apps. Results are read back from ShadowLog entries under the tags
 * Cocos2dxJavascriptJavaBridge.TAG, Adjust and FirebaseCrashlytics. Upload runs against a local
 * OssServer that serves both the STS URL and the bucket, and the picture picker is answered
 * through Start.answerPicker.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.Constants;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import ossserver.OssServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private AppActivity activity;

    private AppActivity launch() {
        // Each call creates a new activity, which replaces AppActivity.instance, and keeps it for
        // helpers such as pickAndUpload.
        return activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static String lastJS() {
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
        // The last message under the bridge tag is taken as the last JS string evaluated, e.g.
        // onUploadResult(1,"...").
        return calls.get(calls.size() - 1).msg;
    }

    @Test
    public void pushTokenReachesJS() {
        launch();
        Constants.push_token = "";
        // Right after the token is cleared the bridge returns empty; once the main looper runs, a
        // token is available and the latest JS call stores it as push_token.
        assertEquals("", JS2AndroidBridge.getPushToken());
        ShadowLooper.idleMainLooper();
        String token = JS2AndroidBridge.getPushToken();
        assertEquals("cc.sys.localStorage.setItem(\"push_token\"," + JSONObject.quote(token) + ")", lastJS());
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("fresh");
        // A null token does not replace the stored one, so fresh is still returned.
        service.onNewToken(null);
        assertEquals("fresh", JS2AndroidBridge.getPushToken());
    }

    @Test
    public void jsErrorReports() {
        JS2AndroidBridge.sendJSLog("TypeError", "x is undefined", "1.2.0", "42", "scene=lobby");
        String report = ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg;
        // The report holds bundle_ver, code_ver, all_info and IS_TEST, then the tag and content in
        // brackets.
        assertTrue(report, report.contains("{bundle_ver=1.2.0, code_ver=42, all_info=scene=lobby, IS_TEST=false} log=[TypeError, x is undefined]"));
        JS2AndroidBridge.setCrashlyticsCollectionEnabled(false);
        JS2AndroidBridge.sendJSLog("A", "b", "1.2.0", "42", "");
        // With collection off the report is not recorded, so the count stays 1; after switching it
        // back on it reaches 2.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseCrashlytics").size());
        JS2AndroidBridge.setCrashlyticsCollectionEnabled(true);
        JS2AndroidBridge.sendJSLog("A", "b", "1.2.0", "42", "");
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseCrashlytics").size());
    }

    @Test
    public void attribution() {
        // Starts from empty tracker and ad id fields.
        Constants.trackerName = Constants.trackerToken = Constants.gps_adid = "";
        launch();
        // The tracker is name and token joined by an underscore, here both empty; with Organic and
        // abc12 it becomes Organic_abc12.
        assertEquals("_", JS2AndroidBridge.getTracker());
        assertEquals("", JS2AndroidBridge.getAdvertisingId());
        Adjust.attribution = new AdjustAttribution();
        Adjust.attribution.trackerName = "Organic";
        Adjust.attribution.trackerToken = "abc12";
        Adjust.googleAdId = "38400000-8cf0";
        try {
            // A second launch runs AdjustSDK.start again, which now receives the values set above;
            // the finally clears them so later launches get none.
            launch();
        } finally {
            Adjust.attribution = null;
            Adjust.googleAdId = null;
        }
        assertEquals("Organic_abc12", JS2AndroidBridge.getTracker());
        assertEquals("38400000-8cf0", JS2AndroidBridge.getAdvertisingId());
    }

    @Test
    public void adjustEvents() {
        JS2AndroidBridge.uploadToAdjust("{\"eventToken\":\"abc123\"}");
        JS2AndroidBridge.uploadToAdjust("{\"eventToken\":\"pay1\",\"revenue\":0.99,\"currency\":\"USD\"}");
        JS2AndroidBridge.uploadToAdjust("not json");
        // Neither text that is not JSON nor an event without eventToken is tracked, so only two
        // Adjust lines are logged.
        JS2AndroidBridge.uploadToAdjust("{\"revenue\":1}");
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Adjust");
        assertEquals(2, events.size());
        // An event without revenue logs null for both revenue and currency.
        assertEquals("event abc123 revenue null null", events.get(0).msg);
        assertEquals("event pay1 revenue 0.99 USD", events.get(1).msg);
    }

    private String pickAndUpload(String key, File picture) throws InterruptedException {
        JS2AndroidBridge.selectPicAndUpload(key);
        // answerPicker answers the pick that selectPicAndUpload started and waits until a new JS
        // call is logged.
        assertTrue(Start.answerPicker(activity, picture));
        return lastJS();
    }

    @Test
    public void uploadAndItsFailures() throws Exception {
        launch();
        File folder = Files.createTempDirectory("oss").toFile();
        HttpServer server = OssServer.start(0, folder);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The local server serves the STS URL at /sts and acts as the OSS endpoint, with
            // bucket game and region cn-hangzhou.
            JS2AndroidBridge.initOosService(base + "/sts", "game", base, "cn-hangzhou");
            File picture = new File(activity.getFilesDir(), "me.png");
            Files.write(picture.toPath(), new byte[] {1, 2, 3, 4});
            // The expected URL puts the bucket and key as path segments after the endpoint.
            String url = base + "/game/avatars/me.png";
            // Success reports code 1 with the quoted URL, and the uploaded bytes can be fetched
            // back from that URL.
            assertEquals("onUploadResult(1," + JSONObject.quote(url) + ")", pickAndUpload("avatars/me.png", picture));
            try (InputStream in = new URL(url).openStream()) {
                assertArrayEquals(new byte[] {1, 2, 3, 4}, in.readAllBytes());
            }
            // A cancelled pick gives code 2; an empty object key makes the upload fail with code
            // 4.
            assertEquals("onUploadResult(2,\"\")", pickAndUpload("avatars/me.png", null));
            assertEquals("onUploadResult(4,\"\")", pickAndUpload("", picture));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shareToEachAppAndFailures() throws Exception {
        launch();
        File picture = new File(activity.getFilesDir(), "shot.png");
        Files.write(picture.toPath(), new byte[] {1});
        JS2AndroidBridge.shareTofacebook(picture.getPath());
        assertShared("com.facebook.katana", Constants.SHARE_FB);
        JS2AndroidBridge.shareToWhatsapp(picture.getPath());
        assertShared("com.whatsapp", Constants.SHARE_WSAPP);
        JS2AndroidBridge.shareToTelegram(picture.getPath());
        assertShared("org.telegram.messenger", Constants.SHARE_TL);
        // From here an intent no activity resolves throws ActivityNotFoundException, giving code
        // 3; a path outside the file provider's roots gives code 4.
        shadowOf(activity.getApplication()).checkActivities(true);
        JS2AndroidBridge.shareToWhatsapp(picture.getPath());
        assertEquals("onShareResult(3,3)", lastJS());
        JS2AndroidBridge.shareToWhatsapp("/outside/shot.png");
        assertEquals("onShareResult(3,4)", lastJS());
    }

    private void assertShared(String packageName, int type) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(packageName, sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file under getFilesDir maps to the files path of the package's fileprovider authority.
        assertEquals("content://org.cocos2dx.javascript.fileprovider/files/shot.png", stream.toString());
        assertEquals("onShareResult(" + type + ",1)", lastJS());
    }
}
