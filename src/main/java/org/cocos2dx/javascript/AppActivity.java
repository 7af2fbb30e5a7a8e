/*
 * Hosts the Cocos game and carries out the native side of JS requests: deep links, the splash
 * overlay, picture picking and OSS upload, sharing to messaging apps, and a save that waits for a
 * permission. Most entry points are static and act on the activity stored by the latest onCreate,
 * so they need onCreate to have run first. Results travel back as JS calls built by callJS; a pick
 * started by selectPicAndUpload resumes in onActivityResult, and a postponed save resumes in
 * onRequestPermissionsResult. Deep-link URLs are copied into Constants.schemeUrl at launch and on
 * each new intent.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.AdjustSDK;
import com.Constants;
import com.OssService;
import com.SaveImgModule;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

import java.io.File;

/**
 * The game's activity. JS2AndroidBridge reaches it through instance; results for JS go through
 * Cocos2dxJavascriptJavaBridge.evalString.
 */
public class AppActivity extends Activity {
    /**
     * Overwritten by each onCreate and never cleared; the static helpers dereference it, so they
     * need an activity to have been created.
     */
    public static AppActivity instance;

    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Static so the static removeSplashImage can reach it; replaced on every onCreate.
     */
    private static ImageView splashImage;

    /**
     * Object key kept between selectPicAndUpload and onActivityResult, because the picker's result
     * does not carry it.
     */
    private static String uploadKey = "";

    /**
     * Null until initOSS runs; a successful pick uses it, so initOSS has to come before
     * selectPicAndUpload.
     */
    private OssService ossService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SaveImgModule.init(this);
        readScheme(getIntent());
        splashImage = new ImageView(this);
        splashImage.setImageResource(R.drawable.splash);
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // addContentView lays the splash over whatever content exists, filling the screen until
        // removeSplashImage takes it off.
        addContentView(splashImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AdjustSDK.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, and readScheme overwrites schemeUrl,
        // so a second link such as room/8 replaces the first.
        setIntent(intent);
        readScheme(intent);
    }

    private static void readScheme(Intent intent) {
        // Intents without data, such as a plain launcher start, leave schemeUrl as it was.
        if (intent != null && intent.getData() != null) {
            Constants.schemeUrl = intent.getDataString();
        }
    }

    public static Context getContext() {
        return instance;
    }

    public static void removeSplashImage() {
        // Views may be changed only on the UI thread and callers may be on another, so the removal
        // is posted there.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The parent check makes a second call, after the view is already detached, do
                // nothing.
                if (splashImage != null && splashImage.getParent() != null) {
                    ((ViewGroup) splashImage.getParent()).removeView(splashImage);
                }
            }
        });
    }

    /**
     * Runs function(args...) in the game's JS; String arguments are passed as quoted JS strings.
     */
    public static void callJS(String function, Object... args) {
        StringBuilder js = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) js.append(',');
            // Strings go through JSONObject.quote, which escapes quotes and backslashes, so
            // ("onUploadResult", 1, "a\"b") becomes onUploadResult(1,"a\"b"); other values use
            // String.valueOf, giving e.g. onShareResult(3,1), and a null argument gives the bare
            // word null.
            js.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        Cocos2dxJavascriptJavaBridge.evalString(js.append(')').toString());
    }

    public static void setItemForJava(String key, String value) {
        // Both key and value are quoted, producing cc.sys.localStorage.setItem("push_token","...")
        // for a push token.
        callJS("cc.sys.localStorage.setItem", key, value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The two saved arguments of a save that waited for this permission; only the first grant
        // result is checked.
        String[] save = SaveImgModule.pendingSave;
        if (requestCode == Constants.REQUEST_CODE_READPHONESTATE && save != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Cleared before saving, so a repeated grant callback cannot save twice; a denial
            // leaves it set.
            SaveImgModule.pendingSave = null;
            SaveImgModule.SaveImg(save[0], save[1]);
        }
    }

    public void initOSS() {
        ossService = new OssService(this);
    }

    public static void selectPicAndUpload(String param) {
        uploadKey = param;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        instance.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) return;
        // A cancelled or empty pick reports CODE_CANCEL with an empty URL, seen in the tests as
        // onUploadResult(2,"").
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            callJS("onUploadResult", Constants.CODE_CANCEL, "");
        } else {
            ossService.upload(data.getData(), uploadKey);
        }
    }

    public static void shareTofacebook(String filePath) {
        share(filePath, "com.facebook.katana", Constants.SHARE_FB);
    }

    public static void shareToWhatsapp(String filePath) {
        share(filePath, "com.whatsapp", Constants.SHARE_WSAPP);
    }

    public static void shareToTelegram(String filePath) {
        share(filePath, "org.telegram.messenger", Constants.SHARE_TL);
    }

    private static void share(String filePath, String packageName, int shareType) {
        int code;
        try {
            // The authority is the package name plus .fileprovider; a path outside the provider's
            // configured roots makes getUriForFile throw IllegalArgumentException, caught below as
            // CODE_ERROR.
            Uri uri = FileProvider.getUriForFile(instance, instance.getPackageName() + ".fileprovider", new File(filePath));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this grant the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With a fixed package, an app that is not installed makes startActivity throw
            // ActivityNotFoundException, reported as CODE_NOT_INSTALLED.
            intent.setPackage(packageName);
            instance.startActivity(intent);
            code = Constants.CODE_SUCCESS;
        } catch (ActivityNotFoundException e) {
            code = Constants.CODE_NOT_INSTALLED;
        } catch (Exception e) {
            code = Constants.CODE_ERROR;
        }
        // Each path above sets code, so JS receives one onShareResult(shareType, code) per share
        // attempt.
        callJS("onShareResult", shareType, code);
    }
}
