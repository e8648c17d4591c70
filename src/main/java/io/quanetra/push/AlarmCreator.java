/*
 * Schedules and cancels notification alarms on the service's worker thread: each incoming intent
 * is either a cancel or a schedule request, and its extras are copied into a broadcast intent
 * aimed at TimedAlarm. The alarm id doubles as the PendingIntent request code, which lets a later
 * cancel with the same id find the matching alarm. Times arrive in seconds and are added, as
 * milliseconds, to the current wall clock. Exceptions are caught and printed rather than stopping
 * the service.
 */
package io.quanetra.push;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class AlarmCreator extends IntentService {

    /**
     * Filled on first use in onHandleIntent; the set methods read it directly, so they depend on
     * that having happened first.
     */
    AlarmManager am = null;

    public AlarmCreator() {
        super("AlarmCreator");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try
        {
            if(am == null)
                am = (AlarmManager)getSystemService(ALARM_SERVICE);

            // getExtras returns null when the intent carries no extras, so such an intent throws
            // here and lands in the outer catch.
            boolean isCancel = intent.getExtras().getBoolean("isCancel");

            if(isCancel)
            {
                boolean isRepeating = intent.getExtras().getBoolean("isRepeating");

                // A missing id defaults to 1; only non-positive ids stop the request.
                Integer id = intent.getIntExtra("id", 1);

                if(id == null || id <= 0) return;

                if(isRepeating)
                    cancelRepeatingAlarm(id);
                else
                    cancelAlarm(id);
            }
            else
            {
                byte[] image = intent.getByteArrayExtra("image");
                boolean isRepeating = intent.getExtras().getBoolean("isRepeating");
                // Delay from now in seconds; when absent the alarm fires right away.
                long time = intent.getLongExtra("time", 0);
                String message = intent.getStringExtra("message");
                String title = intent.getStringExtra("title");
                String unityClass = intent.getStringExtra("unityClass");
                boolean useSound = intent.getBooleanExtra("useSound", false);
                String soundName = intent.getStringExtra("soundName");
                boolean useVibration = intent.getBooleanExtra("useVibration", false);
                Integer id = intent.getIntExtra("id", 1);


                // The repeating path skips the id check and carries no uri or image.
                if(isRepeating)
                {
                    long repeat = intent.getLongExtra("repeat", 0);

                    setRepeatingAlarm(title, message, time, id, repeat, unityClass, useSound, soundName, useVibration);
                }
                else {
                    String uri = intent.getStringExtra("uri");
                    if (id == null || id <= 0) return;

                    setOneTimeAlarm(title, message, time, id, unityClass, useSound, soundName, useVibration, uri, image);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();

            Log.e("My", "onHandleIntent catch");
        }
    }

    public void setOneTimeAlarm(String title, String message, long interval, int id, String unityClass, boolean useSound, String soundName, boolean useVibration, String uri, byte[] image){
        try
        {

            Intent intent = new Intent(this, TimedAlarm.class);
            intent.putExtra("unityClass", unityClass);
            intent.putExtra("useVibration", useVibration);
            intent.putExtra("useSound", useSound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", message);
            intent.putExtra("title", title);
            intent.putExtra("id", id);
            intent.putExtra("uri", uri);
            if(image != null)
                intent.putExtra("image", image);
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this id and swaps in the
            // new extras, so rescheduling id 3 replaces its earlier alarm instead of adding a
            // second one.
            PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Example: interval 60 with the clock at T ms fires at T + 60000 ms; RTC_WAKEUP wakes
            // the device for it.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + interval * 1000, sender);
        }
        catch(Exception e) {
			e.printStackTrace();

           Log.e("My", "setOneTimeAlarm catch");
        }
    }

    public void setRepeatingAlarm(String title, String message, long interval, int id, long repeat, String unityClass, boolean useSound, String soundName, boolean useVibration){
        // interval and repeat are given in seconds
        try
        {
            Intent intent = new Intent(this, TimedAlarm.class);
            intent.putExtra("unityClass", unityClass);
            intent.putExtra("useVibration", useVibration);
            intent.putExtra("useSound", useSound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", message);
            intent.putExtra("title", title);
            intent.putExtra("id", id);

            // FLAG_CANCEL_CURRENT discards any existing PendingIntent for this id before building
            // a new one, so the old schedule tied to it stops firing.
            PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Example: interval 10 and repeat 3600 fire first 10 s from now, then every hour.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    +interval * 1000, repeat * 1000, sender);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelRepeatingAlarm(int id) {
        try
        {
            Context context = this;
            // Intent matching ignores extras, so a bare TimedAlarm intent with the same request
            // code matches the one used when scheduling.
            PendingIntent sender = PendingIntent.getBroadcast(context, id, new Intent(context, TimedAlarm.class), PendingIntent.FLAG_MUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            am.cancel(sender);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelAlarm(int id) {
        try
        {
            Intent intent = new Intent(this, TimedAlarm.class);
            // FLAG_NO_CREATE returns null when nothing with this id was scheduled, so no
            // PendingIntent is created just to be cancelled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
