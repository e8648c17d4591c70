/*
 * Keeps a process-wide set of WebviewCrashListener objects and broadcasts a crash reason to all of
 * them. Adding, removing, clearing and copying the set lock the class, while send notifies a
 * snapshot outside the lock.
 */
package com.mopub.mobileads;

import androidx.annotation.NonNull;

import com.mopub.common.Preconditions;

import java.util.HashSet;
import java.util.Set;

public class WebviewCrashCatcher {
    /**
     * As a HashSet, adding the same listener twice keeps a single entry.
     */
    private static final HashSet<WebviewCrashListener> mListeners = new HashSet<WebviewCrashListener>();

    public static void addListener(WebviewCrashListener listener) {
        Preconditions.checkNotNull(listener);
        synchronized(WebviewCrashCatcher.class) {
            mListeners.add(listener);
        }
    }
    public static void removeListener(WebviewCrashListener listener) {
        Preconditions.checkNotNull(listener);
        synchronized(WebviewCrashCatcher.class) {
            mListeners.remove(listener);
        }
    }

    public static void send(String reason) {
        // Listeners always get a non-null string; a null reason is sent as the text "null".
        if (reason == null) {
            reason = "null";
        }
        // Iterating a copy lets listeners add or remove themselves during a callback without
        // disturbing this loop.
        for (@NonNull WebviewCrashListener listener : cloneListeners()) {
            listener.onCrashed(reason);
        }
    }

    @NonNull
    private static Set<WebviewCrashListener> cloneListeners() {
        synchronized(WebviewCrashCatcher.class) {
            return new HashSet<WebviewCrashListener>(mListeners);
        }
    }

    /**
     * Package-private, so only code in this package can wipe every registration.
     */
    static void clear() {
        synchronized(WebviewCrashCatcher.class) {
            mListeners.clear();
        }
    }
}
