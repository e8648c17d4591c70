/*
 * Callback receiving the reason whenever WebviewCrashCatcher broadcasts a crash.
 */
package com.mopub.mobileads;

public interface WebviewCrashListener {
    void onCrashed(String reason);
}
