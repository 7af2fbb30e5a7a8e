// Stand-in for the Adjust SDK's Google ad id listener (see Adjust.java).
package com.adjust.sdk;

public interface OnGoogleAdIdReadListener {
    void onGoogleAdIdRead(String googleAdId);
}
