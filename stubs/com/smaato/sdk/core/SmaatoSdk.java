// Plain stand-in for the Smaato SDK (no registry serves it): init only logs what it was given.
package com.smaato.sdk.core;

import android.app.Application;
import android.util.Log;

public class SmaatoSdk {
    public static void init(Application application, Config config, String publisherId) {
        Log.i("SmaatoSdk", "init " + application.getPackageName() + " logLevel=" + config.logLevel
                + " httpsOnly=" + config.httpsOnly + " publisherId=" + publisherId);
    }
}
