package com.quanetra;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host here: Robolectric launches DiamondActivity from the launcher intent,
 * as Android does. Run by the README's start command, which prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        // This is the same launcher intent as DiamondActivityTest.launch. setup() runs create,
        // start and resume. Nothing is asserted, so the test passes if the launch does not throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quanetra.diamond.book.art.painting");
        Robolectric.buildActivity(DiamondActivity.class, launch).setup();
    }
}
