// Plain stand-in for Amazon's ads SDK (no registry serves it): only the members the project's
// adapter calls. It logs what it was told.
package com.amazon.device.ads;

import android.util.Log;

public class AdRegistration {
    /**
     * Only logs; Amazon's SDK turns its own logging on or off here.
     */
    public static void enableLogging(boolean enable) {
        Log.i("AdRegistration", "enableLogging " + enable);
    }

    public static void enableTesting(boolean enable) {
        Log.i("AdRegistration", "enableTesting " + enable);
    }
}
