/*
 * Holds the shared result codes, permission request code, share targets and orientation values,
 * plus mutable static strings that other code fills in at runtime and the script bridge reads.
 * setPushToken ignores null and updates push_token only after AppActivity.setItemForJava returns,
 * so if that call throws, the cached token is left as it was.
 */
package com;

import org.cocos2dx.javascript.AppActivity;

public class Constants {

    public static final int CODE_ERROR = 4;

    public static final int CODE_NOT_INSTALLED = 3;

    public static final int CODE_CANCEL = 2;

    public static final int CODE_SUCCESS = 1;

    /**
     * SaveImgModule.SaveImg passes this as the request code when it asks for storage permissions.
     */
    public static final int REQUEST_CODE_READPHONESTATE = 3;

    /**
     * JS2AndroidBridge reports this through getIsTestAPK and as a Crashlytics key in sendJSLog.
     */
    public static boolean IS_TEST = false;

    public static final int AGENT_ID = 2001;

    public static final int SHARE_FB = 1;
    public static final int SHARE_TL = 2;
    public static final int SHARE_WSAPP = 3;

    public static final int PORTRAIT = 2;

    public static final int LANDSCAPE = 1;

    public static String schemeUrl = "";

    public static String gps_adid = "";

    public static String push_token = ""; //fcm推送得token

    public static void setPushToken(String token) {
        if (token != null) {
            try {
                AppActivity.setItemForJava("push_token", token);
                push_token = token;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String tuiguangid = "0";
    public static String trackerName = "";
    public static String trackerToken = "";
    public static String channel_name = "";
    public static String channel_param = "";
}
