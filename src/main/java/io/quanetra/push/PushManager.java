/*
 * Schedules local notifications as AlarmManager broadcasts to TimedAlarm, cancels them, and sets
 * up the notification channel those broadcasts post to. The public FireNotification overloads pass
 * to StartAlarm, which picks a repeating or one-time alarm by whether repeat is positive. Each
 * alarm packs the notification fields as intent extras and uses the id as its request code.
 * Scheduling silently does nothing until _isChannelCreated is set, so Initialize or CreateChanel
 * must succeed first. The cached AlarmManager, the NotificationManager and the channel flag are
 * static and shared by every call in the process.
 */
package io.quanetra.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.quanetra.permissions.IPermissionActivity;

public class PushManager {
    /**
     * Both system services are fetched lazily from the first Context that needs them and reused by
     * later calls.
     */
    static AlarmManager _am;
    static NotificationManager _nm;
    /**
     * The same value keys the callback registered on the activity and the requestPermissions call,
     * so the two must stay equal.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 213;

    public static final String CHANNEL_ID = "com.quanetra.diamond.book.art.painting.notify.channel_h";
    public static final String CHANNEL_NAME = "Diamond Book Notification Channel";

    /**
     * Creates the channel right away only below API 33. On 33 and later this does nothing, so
     * CreateChanel must be called with an activity that can ask for the permission before any
     * alarm can be set.
     */
    public static void Initialize(Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            CreateChanel(context);
        }
    }

    /**
     * Any exception from scheduling is logged instead of thrown, so the caller gets no failure
     * signal.
     */
    public static void FireNotification(Context context, String title, String msg, long time, int id, String unityClass, boolean sound, String soundName, boolean vibrate, long repeat, String uri, byte[] image) {
        try {
            StartAlarm(context, title, msg, time, id, unityClass, sound, soundName, vibrate, repeat, uri, image);
        } catch (Exception e){
            Log.e("PushManager", "FireNotification = " + e);
        }
    }
    /**
     * Passes an empty sound name, which TimedAlarm treats as the default notification sound, and
     * no image.
     */
    public static void FireNotification(Context context, String title, String msg, long time, int id, String unityClass, boolean sound, boolean vibrate, long repeat, String uri) {
        try {
            StartAlarm(context, title, msg, time, id, unityClass, sound, "", vibrate, repeat, uri, null);
        } catch (Exception e){
            Log.e("PushManager", "FireNotification = " + e);
        }
    }
    public static void FireNotification(Context context, String title, String msg, long time, int id, String unityClass, boolean sound, String soundName, boolean vibrate, long repeat, String uri) {
        try {
            StartAlarm(context, title, msg, time, id, unityClass, sound, soundName, vibrate, repeat, uri, null);
        } catch (Exception e){
            Log.e("PushManager", "FireNotification = " + e);
        }
    }

    /**
     * Both cancel paths rebuild a PendingIntent for TimedAlarm with the same request code.
     * PendingIntent matching ignores extras, so the id alone selects the alarm.
     */
    public static void CancelRepeatingNotification(Context context, int id) {
        cancelRepeatingAlarm(context, id);
    }

    public static void CancelNotification(Context context, int id) {
        cancelAlarm(context, id);
    }

    /**
     * Removes notifications already shown; scheduled alarms stay set and will still post later.
     */
    public static void ClearAllNotifications(Context context){
        if (_nm == null) {
            _nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        _nm.cancelAll();
    }

    /**
     * The id is the same one TimedAlarm uses when posting. This does not cancel the alarm behind
     * it.
     */
    public static void ClearNotification(Context context, int id){
        if (_nm == null) {
            _nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        _nm.cancel(id);
    }


    /**
     * Both time and repeat are in seconds, and a repeat of zero or less means one-time. Only the
     * one-time path carries the image, so repeating notifications never show a big picture.
     */
    private static void StartAlarm(Context context, String title, String msg, long time, int id, String unityClass, boolean sound, String soundName, boolean vibrate, long repeat, String uri, byte[] image) {
        try {
            if (_am == null) {
                _am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            boolean repeating = (repeat > 0);
            if (repeating)
                setRepeatingAlarm(context, title, msg, time, id, repeat, unityClass, sound, soundName, vibrate, uri);
            else
                setOneTimeAlarm(context, title, msg, time, id, unityClass, sound, soundName, vibrate, uri, image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, time = 60 schedules the broadcast at now + 60,000 ms in wall-clock RTC time.
     * RTC does not wake the device, so the broadcast runs when the device next wakes.
     */
    public static void setOneTimeAlarm(Context context, String title, String msg, long time, int id, String unityClass, boolean sound, String soundName, boolean vibrate, String uri, byte[] image) {
        PendingIntent pi;
        try {
            // Returns without scheduling while the channel is missing, for example while the API
            // 33 permission request is pending or after it was denied.
            if (!_isChannelCreated) {
                return;
            }
            Intent intent = new Intent(context, TimedAlarm.class);
            intent.putExtra("unityClass", unityClass);
            intent.putExtra("useVibration", vibrate);
            intent.putExtra("useSound", sound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", msg);
            intent.putExtra("title", title);
            // The id is both the PendingIntent request code and the notification id. Reusing an id
            // therefore replaces the earlier alarm and, once it fires, the notification already
            // shown.
            intent.putExtra("id", id);
            intent.putExtra("uri", uri);
            if (image != null) {
                intent.putExtra("image", image);
            }

            // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with the same
            // id. API 31 and later require an explicit mutability flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            _am.set(AlarmManager.RTC, System.currentTimeMillis() + (time * 1000L), pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setRepeatingAlarm(Context context, String title, String msg, long time, int id, long repeat, String unityClass, boolean sound, String soundName, boolean vibrate, String uri) {
        PendingIntent pi;
        try {
            if (!_isChannelCreated) {
                return;
            }
            Intent intent = new Intent(context, TimedAlarm.class);
            intent.putExtra("unityClass", unityClass);
            intent.putExtra("useVibration", vibrate);
            intent.putExtra("useSound", sound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", msg);
            intent.putExtra("title", title);
            intent.putExtra("id", id);
            intent.putExtra("uri", uri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // For example, time = 10 and repeat = 3600 fire 10 s from now and then every 3,600,000
            // ms. The system may batch repeating alarms, so the timing is inexact.
            _am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + (time * 1000L), repeat * 1000L, pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels only the scheduled alarm; unlike cancelAlarm, it leaves the PendingIntent itself in
     * place.
     */
    public static void cancelRepeatingAlarm(Context context, int id) {
        PendingIntent pi;
        try {
            Intent intent = new Intent(context, TimedAlarm.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_MUTABLE);
            } else {
                pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            if (_am == null) {
                _am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            // An alarm is cancelled when its PendingIntent is equal to this one, meaning the same
            // receiver component and the same request code.
            _am.cancel(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelAlarm(Context context, int id) {
        PendingIntent pi;
        try {
            Intent intent = new Intent(context, TimedAlarm.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_MUTABLE);
            } else {
                pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            if (_am == null) {
                _am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            _am.cancel(pi);
            // Also cancels the PendingIntent, so later lookups with the same id no longer find it.
            pi.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 33 this returns true without querying the system.
     */
    public static boolean IsNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        if (_nm == null) {
            _nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return _nm.areNotificationsEnabled();
    }

    /**
     * Set once the channel exists, or at once on versions without channels. It gates every
     * scheduling call and is not reset anywhere in this class.
     */
    private static boolean _isChannelCreated = false;

    /**
     * On API 31 and 32 the permission branch still creates the channel directly; it only asks the
     * user on 33 and later.
     */
    public static void CreateChanel(Context context) {
        if (_isChannelCreated) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RequestNotificationPermissionAndCreateChanel(context);
            return;
        }
        CreateChannelInner(context);
    }

    private static void RequestNotificationPermissionAndCreateChanel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            CreateChannelInner(context);
            return;
        }
        // When the permission is already granted, the channel is created at once and no dialog is
        // shown.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            CreateChannelInner(context);
            return;
        }

        ((IPermissionActivity)context).addPermissionCallback(NOTIFICATION_PERMISSION_CODE, (permissions, requestResult) -> {
            // Only the first entry is checked, matching the single permission requested below. A
            // denial leaves the channel uncreated, so scheduling stays disabled.
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.POST_NOTIFICATIONS) &&
                    requestResult.length > 0 && requestResult[0] == PackageManager.PERMISSION_GRANTED) {
                CreateChannelInner(context);
            }
        });

        // The context must be an Activity that also implements IPermissionActivity, or one of the
        // casts throws ClassCastException to the caller. The callback is registered before the
        // request so that it is in place when the result is delivered.
        ActivityCompat.requestPermissions((Activity)context,new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_CODE);
    }

    private static void CreateChannelInner(Context context) {
        if (_isChannelCreated) return;
        // Before API 26 there are no channels, so only the flag is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            _isChannelCreated = true;
            return;
        }
        // High importance lets notifications appear as heads-up. Once a channel exists, the system
        // keeps its user-visible settings, so later changes to these calls do not alter an
        // installed channel.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setBypassDnd(true);
        mChannel.setShowBadge(true);
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        if (_nm == null) {
            _nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        _nm.createNotificationChannel(mChannel);
        _isChannelCreated = true;
    }
}
