/*
 * Static helpers that read device and app facts (advertising ID, install date, locale tag,
 * instance ID, Android ID, SDK level), check for or launch other installed packages, show toasts
 * and open this app's system settings page. Most of them work through the current Unity activity,
 * which must be set before they are called. The advertising ID lookup is guarded by a flag and
 * shared static fields so it runs at most once per process.
 */
package com.quanetra;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTool {
    private static String GAID;
    private static boolean requested;
    /**
     * Synchronized so concurrent callers wait on the single lookup. Because requested is set
     * before querying, a query that throws or returns no info leaves GAID null, and later calls
     * return null without retrying.
     */
    public static synchronized String GetAdid() {
        if (!requested) {
            requested = true;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);

                GAID = info != null ? info.getId() : null;
            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {

            }
        }
        return GAID;
    }

    public static String GetInstallDate() {
        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            // firstInstallTime is milliseconds since the epoch and is formatted as year-month-day
            // in the device's default time zone. An unknown package name returns the empty string.
            long installed = packageInfo.firstInstallTime;
            Date date = new Date(installed);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            return simpleDateFormat.format(date);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
    public static String GetLocale() {
        String language = Locale.getDefault().toString();

        // The check is lowercased, so tags such as zh_TW or zh_HK_#Hant match and map to zh_Hant.
        // Any other tag, such as en_US, is returned unchanged.
        if(!language.toLowerCase().contains("zh_hk") && !language.toLowerCase().contains("zh_tw")) {
            return language;
        } else {
            return "zh_Hant";
        }
    }

    public static String GetInstanceId() {
        InstanceID instanceID = InstanceID.getInstance(UnityPlayer.currentActivity);

        return instanceID.getId();
    }

    @SuppressLint("HardwareIds")
    public static String GetAndroidId() {
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int GetAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isPackageInstalled(String packagename) {
        // Looks the name up through the current activity's package manager.
        return isPackageInstalled(packagename, UnityPlayer.currentActivity.getPackageManager());
    }

    public static boolean LaunchPackageInstalled(String packagename){
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        // A null intent means the package is missing or has no launchable activity, so false is
        // returned and nothing is started.
        Intent intent = packageManager.getLaunchIntentForPackage(packagename);
        if(intent!=null){
            UnityPlayer.currentActivity.startActivity(intent);
            return true;
        }
        return false;
    }

    public static void Toast(final String message, final boolean isLong) {
        // Toasts must be created on the UI thread, so the work is posted there and this method
        // returns before the toast appears.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (isLong) {
                    Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void OpenAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package-scheme URI naming this app makes the settings screen open this app's details
        // page.
        intent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // Only whether the lookup succeeds matters. NameNotFoundException is the not-installed
            // answer.
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
