package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The hosts' part, outside the default test run: Robolectric launches AppActivity (with the deep
 * link from -Dscheme), then each line of the file named by -Dcalls is one JS2AndroidBridge call,
 * "name|arg|arg". A picture picker is answered with the file from -Dpick, or cancelled; a
 * permission request is granted, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String scheme = System.getProperty("scheme");
        Intent launch = scheme == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        String pick = System.getProperty("pick");
        ShadowActivity.PermissionsRequest answered = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            String[] parts = line.split("\\|", -1);
            Method method = null;
            for (Method m : JS2AndroidBridge.class.getMethods()) {
                if (m.getName().equals(parts[0]) && m.getParameterCount() == parts.length - 1) method = m;
            }
            if (method == null) throw new NoSuchMethodException(line);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String text = parts[i + 1];
                args[i] = types[i] == int.class ? Integer.valueOf(text) : types[i] == boolean.class ? Boolean.valueOf(text) : text;
            }
            System.out.println(line + " -> " + method.invoke(null, args));
            ShadowLooper.idleMainLooper();
            answered = grantPermissions(activity, answered);
            answerPicker(activity, pick == null ? null : new File(pick));
        }
    }

    /**
     * Grants the last permission request, as a user would, unless it is the one already answered.
     * Returns that request.
     */
    static ShadowActivity.PermissionsRequest grantPermissions(AppActivity activity, ShadowActivity.PermissionsRequest answered) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        return asked;
    }

    /**
     * Answers a pending picture pick with the file, or cancels it when the file is null, then
     * waits for the result that reaches JS. Returns false when no pick was pending.
     */
    static boolean answerPicker(AppActivity activity, File pick) throws InterruptedException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_PICK.equals(request.intent.getAction())) return false;
        int results = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).size();
        if (pick == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick.getAbsoluteFile())));
        }
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).size() == results; i++) {
            Thread.sleep(50);
        }
        return true;
    }
}
