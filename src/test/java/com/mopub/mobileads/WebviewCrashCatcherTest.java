/*
 * Checks WebviewCrashCatcher's static listener list: every send reaches each registered listener,
 * including a null reason, and delivery stops after removeListener, including when a listener
 * removes itself while being called.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebviewCrashCatcherTest {
    @Before
    public void clear() {
        // The listener list is static, so clearing it keeps listeners from other tests out.
        WebviewCrashCatcher.clear();
    }

    @Test
    public void everyListenerIsToldUntilRemoved() {
        List<String> told = new ArrayList<>();
        WebviewCrashListener banner = reason -> told.add("banner " + reason);
        WebviewCrashCatcher.addListener(banner);
        WebviewCrashCatcher.addListener(new WebviewCrashListener() {
            @Override
            public void onCrashed(String reason) {
                told.add("once " + reason);
                WebviewCrashCatcher.removeListener(this);
            }
        });

        WebviewCrashCatcher.send(null);
        WebviewCrashCatcher.send("renderer gone");
        WebviewCrashCatcher.removeListener(banner);
        WebviewCrashCatcher.send("oom");

        // Sorted because the order in which listeners are called is not part of the check. "once"
        // appears only once because it removed itself during the first send, and "oom" reaches no
        // one. A null reason is concatenated as the text "null".
        told.sort(null);
        assertEquals(Arrays.asList("banner null", "banner renderer gone", "once null"), told);
    }
}
