/*
 * Static entry points called from the script side. Most are thin getters over Constants, Build,
 * PackageManager and the system locale, or they forward to AppActivity, SaveImgModule, OssService,
 * AdjustSDK or Firebase. Every method that touches the activity goes through AppActivity.instance,
 * so that field must be set before those methods are called. getScheme and getPushToken keep state
 * in Constants: a scheme is handed out once, and the push token is fetched asynchronously, so the
 * first call returns "" and a later call returns the token once the fetch has stored it.
 */
package org.cocos2dx.javascript;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.AdjustSDK;
import com.Constants;
import com.OssService;
import com.SaveImgModule;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

public class JS2AndroidBridge {
    public static String JS2Android_version_code = "1.0";

    public static String getJS2AndroidVersionCode() {
        return JS2Android_version_code;
    }

    public static boolean getIsTestAPK() {
        return Constants.IS_TEST;
    }

    /**
     * With trackerName "Organic" and trackerToken "abc" this gives "Organic_abc"; if both are
     * empty it gives "_".
     */
    public static String getTracker() {
        return Constants.trackerName + "_" + Constants.trackerToken;
    }

    public static void uploadToAdjust(String Json) {
        AdjustSDK.uploadToAdjust(Json);
    }

    public static String getAdvertisingId() {
        return Constants.gps_adid;
    }

    /**
     * Only stores the values in OssService statics. The parameter order (bucket before endpoint)
     * differs from the order of the assignments.
     */
    public static void initOosService(String stsServer, String mBucket, String OSS_ENDPOINT, String region) {
        OssService.stsServer = stsServer;
        OssService.OSS_ENDPOINT = OSS_ENDPOINT;
        OssService.mBucket = mBucket;
        OssService.region = region;
    }

    public static String getScheme() {
        String value = Constants.schemeUrl;
        // The first read after a scheme is stored returns it; any further read returns "" until
        // one is stored again.
        Constants.schemeUrl = ""; //读取后清空，再次获取时为空
        return value;
    }

    public static String getTuiguangid() {
        return Constants.tuiguangid;
    }

    public static String getImei() {
        String id = "";
        try {
            id = Settings.System.getString(AppActivity.instance.getContentResolver(), Settings.System.ANDROID_ID);
            Log.e("REAL_ANDROID_ID:", id);
            // A null or empty ID returns "" without the agent suffix.
            if (id == null || id.isEmpty()) return "";
            // The agent ID is appended as decimal text, so an ID "9f3c" becomes "9f3c2001".
            id += Constants.AGENT_ID;
            Log.e("deviceId1", id);
        } catch(SecurityException e) {

        }
        // If getString throws SecurityException, id was never reassigned and "" is returned.
        return id;
    }

    public static void selectPicAndUpload(String param) {
        AppActivity.instance.initOSS();
        AppActivity.selectPicAndUpload(param);
    }

    public static void openAnotherApp(String param) {
        // param is parsed as a URI and handed to whichever app handles ACTION_VIEW for it; when
        // none does, that is only logged.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(param);
        intent.setData(uri);
        try {
            AppActivity.instance.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("openAnotherApp", "No app handles " + param);
        }
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static int getPackageVersion() {
        int versionCode = 0;
        try {
            // versionCode is the int form; 0 is returned when the package lookup fails.
            versionCode = AppActivity.instance.getPackageManager().getPackageInfo(AppActivity.instance.getPackageName(), 0).versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getPackageVersionName() {
        String val = "";
        try {
            val = AppActivity.instance.getPackageManager().getPackageInfo(AppActivity.instance.getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return val;
    }

    public static void removeSplashImage() {
        AppActivity.removeSplashImage();
    }

    public static boolean copyStr(String result) {
        try {
            Log.d("copystr", result);
            // Looper.prepare throws if the thread already has a Looper, so it runs only on a
            // thread without one.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            ClipboardManager clipboard = (ClipboardManager)AppActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", result);
            clipboard.setPrimaryClip(clip);
            return true;
        } catch(Exception e){
            // Any exception, including a missing clipboard service, yields false instead of
            // propagating to the caller.
            return false;
        }

    }

    public static String getSystemLanguage() {
        // Resources.getSystem reads the device-wide configuration rather than the app's resources;
        // on Android 7 and above the first locale of the list is used, and the result is a code
        // such as "en".
        Configuration conf = Resources.getSystem().getConfiguration();
        Locale locale;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = conf.getLocales();
            locale = localeList.get(0);
        } else {
            locale = conf.locale;
        }
        return locale.getLanguage();
    }

    public static String getSystemCountry() {
        Configuration conf = Resources.getSystem().getConfiguration();
        Locale locale;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = conf.getLocales();
            locale = localeList.get(0);
        } else {
            locale = conf.locale;
        }
        // A code such as "US", or "" when the locale carries no region.
        return locale.getCountry();
    }

    public static void callVibration() {
        Vibrator vibrator = (Vibrator) AppActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 1000 ms.
        vibrator.vibrate(1000);
    }

    public static void setScreenOrientation(int orientationFlag) {
        // Flag 2 sets portrait and 1 sets landscape; 4 and every other value set sensor-driven
        // rotation.
        switch(orientationFlag) {
            case Constants.PORTRAIT:
                AppActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Constants.LANDSCAPE:
                AppActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 4:
                AppActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                AppActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public static int getScreenOrientation() {
        int orientation = AppActivity.instance.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Constants.LANDSCAPE;
        }
        // Any orientation other than landscape, including undefined, is reported as PORTRAIT.
        return Constants.PORTRAIT;
    }

    public static void shareTofacebook(String filePath) {
        AppActivity.shareTofacebook(filePath);
    }

    public static void shareToWhatsapp(String filePath) {
        AppActivity.shareToWhatsapp(filePath);
    }

    public static void shareToTelegram(String filePath) {
        AppActivity.shareToTelegram(filePath);
    }

    public static void SaveImg(String localPath, String saveToName) {
        // The boolean from SaveImgModule is dropped, so the caller cannot tell a pending
        // permission request from a failed copy.
        SaveImgModule.SaveImg(localPath, saveToName);
    }

    public static boolean insertImageToGallery(String imagePath, String imageName) {
        return SaveImgModule.insertImageToGallery(imagePath, imageName);
    }

    public static String getPushToken() {
        String result = "";
        // Each call made while no token is cached starts another fetch; a failed fetch is only
        // logged, and the next call tries again.
        if (Constants.push_token.isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.d("TAG", "FCM Token: " + token);
                    // Caching through setPushToken is what lets a later getPushToken call return
                    // the token.
                    Constants.setPushToken(token);
                }
            });
        } else {
            result = Constants.push_token;
        }
        return result;
    }

    //js给java发送收集到的错误日志  需要java接收后发送到firebase的crashlytics
    public static void sendJSLog(String LogTag, String LogContent, String bundle_ver, String code_ver, String all_info) {
        // The custom keys are set before the log lines so the uploaded report carries them; any
        // exception here is printed and not rethrown.
        Log.d("Tag sendJSLog ", LogTag + " " + LogContent);
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("bundle_ver", bundle_ver);
            crashlytics.setCustomKey("code_ver", code_ver);
            crashlytics.setCustomKey("all_info", all_info);
            crashlytics.setCustomKey("IS_TEST", Constants.IS_TEST);
            crashlytics.log(LogTag);
            crashlytics.log(LogContent);
            MyFirebaseMessagingService.recordJSError(LogTag, LogContent);
            crashlytics.sendUnsentReports();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    //enabled ? true 启用上传 : false 禁用上传
    public static void setCrashlyticsCollectionEnabled(boolean enabled) {
        MyFirebaseMessagingService.setCrashlyticsCollectionEnabled(enabled);
    }

    public static String getChannelName() {
        return Constants.channel_name;
    }

    public static String getChannelParam() {
        return Constants.channel_param;
    }

    /**
     * Always returns "", unlike getAdvertisingId, which returns Constants.gps_adid.
     */
    public static String getAdID() {
        return "";
    }

    public static int getAgentID() {
        return Constants.AGENT_ID;
    }
}
