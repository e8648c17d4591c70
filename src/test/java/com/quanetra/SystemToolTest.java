/*
 * Calls SystemTool's static methods the way the game does after DiamondActivity has launched:
 * advertising id, install date, locale code, instance and Android ids, API level, finding and
 * launching other packages, toasts, and the app settings screen. Each test launches the activity
 * first in start. Calls that post to the main thread go through fromGameThread, which runs them on
 * a separate thread and then drains the main looper before the test reads the result.
 */
package com.quanetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** The game's scripts call SystemTool after DiamondActivity started, off the main thread. */
@RunWith(RobolectricTestRunner.class)
public class SystemToolTest {
    /**
     * Set again for each test by start.
     */
    DiamondActivity activity;

    @Before
    public void start() {
        activity = DiamondActivityTest.launch().get();
    }

    /** Runs a call on a thread of the game's own, then lets the main thread run what it posted. */
    static <T> T fromGameThread(Callable<T> call) throws Exception {
        // The FutureTask keeps the call's return value or exception; get rethrows a failure
        // wrapped in ExecutionException, so an error on the game thread fails the test, and after
        // the join it does not block.
        FutureTask<T> task = new FutureTask<>(call);
        Thread game = new Thread(task);
        game.start();
        game.join();
        // Runs what the call posted to the main thread, such as a toast, before the assertions
        // look for it.
        shadowOf(Looper.getMainLooper()).idle();
        return task.get();
    }

    @Test
    public void advertisingIdIsNullWithoutPlayServices() throws Exception {
        // A second call must return null as well.
        assertNull(fromGameThread(SystemTool::GetAdid));
        assertNull(fromGameThread(SystemTool::GetAdid));
    }

    @Test
    public void installDateIsTheFirstInstallDayInTheDeviceTimeZone() {
        // The install time is set directly on the package info Robolectric returns for this app.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .firstInstallTime = 1772407800000L; // 2026-03-01 23:30 UTC
        TimeZone zone = TimeZone.getDefault();
        // The default zone is restored in finally so later tests keep their own.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // The commented UTC time is 30 minutes before midnight; Tokyo's +9 hours puts it at
            // 08:30 the next day, so the expected date shows the day is taken in the default time
            // zone.
            assertEquals("2026-03-02", SystemTool.GetInstallDate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void localeMapsHongKongAndTaiwanToTraditionalChinese() {
        Locale locale = Locale.getDefault();
        try {
            // Both Hong Kong and Taiwan Chinese map to "zh_Hant", while other locales come back as
            // language_country, as en_US shows.
            Locale.setDefault(new Locale("zh", "HK"));
            assertEquals("zh_Hant", SystemTool.GetLocale());
            Locale.setDefault(Locale.TAIWAN);
            assertEquals("zh_Hant", SystemTool.GetLocale());
            Locale.setDefault(Locale.US);
            assertEquals("en_US", SystemTool.GetLocale());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void instanceIdStaysTheSame() {
        String id = SystemTool.GetInstanceId();
        // The id is non-empty and the same on each call within one run.
        assertFalse(id.isEmpty());
        assertEquals(id, SystemTool.GetInstanceId());
    }

    @Test
    public void androidIdAndVersionComeFromTheDevice() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c2d1e0b94f57");
        assertEquals("8af3c2d1e0b94f57", SystemTool.GetAndroidId());
        // 35 is the API level this run's device reports.
        assertEquals(35, SystemTool.GetAndroidVersion());
    }

    @Test
    public void otherAppsAreFoundAndLaunched() {
        // The mail package is installed without any activity, and the game package gets one with a
        // MAIN and LAUNCHER filter; the missing package is never added.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        packages.installPackage(mail);
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);

        // isPackageInstalled is true for both installed packages, whether or not they have a
        // launcher activity.
        assertTrue(SystemTool.isPackageInstalled("com.example.mail"));
        assertTrue(SystemTool.isPackageInstalled("com.example.game"));
        assertFalse(SystemTool.isPackageInstalled("com.example.missing"));

        // Without a launch intent LaunchPackageInstalled returns false and starts nothing, which
        // the null next started activity confirms.
        assertFalse(SystemTool.LaunchPackageInstalled("com.example.mail"));
        assertFalse(SystemTool.LaunchPackageInstalled("com.example.missing"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // For the game it returns true and starts that package's launcher component.
        assertTrue(SystemTool.LaunchPackageInstalled("com.example.game"));
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void toastShowsTheMessageForTheAskedTime() throws Exception {
        fromGameThread(() -> {
            // true asks for Toast.LENGTH_LONG, and false asks for LENGTH_SHORT.
            SystemTool.Toast("Saved", true);
            return null;
        });
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        fromGameThread(() -> {
            SystemTool.Toast("Copied", false);
            return null;
        });
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void appSettingsOpenThisAppsDetails() {
        SystemTool.OpenAppSettings();
        // The settings screen is expected as the app-details action with data "package:" followed
        // by this package's name.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.quanetra.diamond.book.art.painting", started.getDataString());
    }
}
