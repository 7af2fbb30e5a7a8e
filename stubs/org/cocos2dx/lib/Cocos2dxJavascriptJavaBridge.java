// Stand-in for the Cocos engine's Java-to-JS bridge. The engine is the host and is not rebuilt
// here: evalString logs the script the game's JS would run.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static int evalString(String value) {
        Log.i(TAG, value);
        return 0;
    }
}
