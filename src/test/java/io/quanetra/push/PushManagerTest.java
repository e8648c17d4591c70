/*
 * Schedules local notifications through PushManager and AlarmCreator and checks what ends up in
 * Android's alarm and notification managers. start resets PushManager's static managers and
 * channel flag, lets ShadowAlarmManager fire alarms once the main looper's clock reaches them, and
 * launches DiamondActivity with window focus. createChannel performs the permission round trip
 * that has to come before scheduling. leaveAndWait drops focus, stops the activity and advances
 * the clock so due alarms fire, and title reads what was shown, by notification id.
 */
package io.quanetra.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.quanetra.DiamondActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** The game calls PushManager with the running DiamondActivity; alarms fire TimedAlarm. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the code's System.currentTimeMillis() is the device clock that alarms follow.
@Config(instrumentedPackages = "io.quanetra.push")
public class PushManagerTest {
    /**
     * Kept so that leaveAndWait can drive the same activity through pause and stop.
     */
    ActivityController<DiamondActivity> controller;
    DiamondActivity activity;
    NotificationManager notifications;
    ShadowAlarmManager alarms;

    @Before
    public void start() {
        // PushManager keeps its state in statics; each test starts as a fresh process would.
        PushManager._am = null;
        // Cleared so the managers are fetched again from this test's activity rather than kept
        // from an earlier test.
        PushManager._nm = null;
        // Set through reflection so the channel is treated as not yet created.
        ReflectionHelpers.setStaticField(PushManager.class, "_isChannelCreated", false);
        ShadowAlarmManager.setAutoSchedule(true);
        // As on a device, the resumed game's window has focus.
        controller = Robolectric.buildActivity(DiamondActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        notifications = activity.getSystemService(NotificationManager.class);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /** The game asks for the channel; the user answers Android's permission dialog. */
    void createChannel(int answer) {
        PushManager.Initialize(activity);
        PushManager.CreateChanel(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only POST_NOTIFICATIONS may be requested.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting on the application makes later permission checks pass; a denial leaves the
            // permission ungranted.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // The result is delivered with the request's own code, so the activity routes it to the
        // callback registered for that code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
    }

    /** The player leaves the game, then time passes. */
    void leaveAndWait(long seconds) {
        // Focus is lost first, then pause and stop, as when the player leaves on a device; idleFor
        // then moves the looper clock forward, and alarms due within that time fire.
        controller.windowFocusChanged(false).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String title(int id) {
        Notification shown = shadowOf(notifications).getNotification(id);
        // Returns null when no notification with this id is showing.
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 4 PNG; the width check on the big picture later shows that it was built from
        // these bytes.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void channelIsCreatedOnceTheUserGrantsPermission() {
        assertNull(notifications.getNotificationChannel(PushManager.CHANNEL_ID));
        createChannel(PackageManager.PERMISSION_GRANTED);

        NotificationChannel channel = notifications.getNotificationChannel(PushManager.CHANNEL_ID);
        // A granted permission gives a channel with high importance, vibration and lights.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // From API 26 the channel's vibration and lights apply, not the builder's.
        assertTrue(channel.shouldVibrate());
        assertTrue(channel.shouldShowLights());
        assertTrue(PushManager.IsNotificationEnabled(activity));
    }

    @Test
    public void deniedPermissionLeavesNoChannelAndSchedulesNothing() {
        createChannel(PackageManager.PERMISSION_DENIED);

        assertNull(notifications.getNotificationChannel(PushManager.CHANNEL_ID));
        // With the permission denied, FireNotification schedules no alarm.
        PushManager.FireNotification(activity, "Daily gift", "Come back", 60, 4, "MainManager", true, false, 0, "");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void oneTimeNotificationsAreShownWhenTheirAlarmsFire() {
        createChannel(PackageManager.PERMISSION_GRANTED);
        long now = ShadowSystem.currentTimeMillis();
        PushManager.FireNotification(activity, "New picture", "A cat is waiting", 60, 1, "MainManager", true, "",
                true, 0, "com.quanetra.diamond.book.art.painting://picture/12", png());
        PushManager.FireNotification(activity, "Daily gift", "Come back", 120, 2, "MainManager", false, false, 0, null);
        // The delay is in seconds: 60 gives now plus 60000 ms and 120 gives now plus 120000 ms, in
        // the order the alarms were scheduled.
        assertEquals(now + 60000, alarms.getScheduledAlarms().get(0).triggerAtTime);
        assertEquals(now + 120000, alarms.getScheduledAlarms().get(1).triggerAtTime);

        // Waiting 120 seconds covers both alarms.
        leaveAndWait(120);

        Notification picture = shadowOf(notifications).getNotification(1);
        assertEquals("New picture", title(1));
        assertEquals("A cat is waiting", picture.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is the launcher mipmap, the image bytes become the large icon and big
        // picture, and the uri becomes the content intent's data.
        assertEquals(activity.getResources().getIdentifier("ic_launcher", "mipmap", activity.getPackageName()),
                picture.getSmallIcon().getResId());
        assertNotNull(picture.getLargeIcon());
        assertEquals(8, ((Bitmap) picture.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals("com.quanetra.diamond.book.art.painting://picture/12",
                shadowOf(picture.contentIntent).getSavedIntent().getDataString());

        Notification gift = shadowOf(notifications).getNotification(2);
        assertEquals("Daily gift", title(2));
        // With a null uri and no image there is no big picture, and the content intent has no
        // data.
        assertNull(gift.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNull(shadowOf(gift.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void nothingIsShownWhileTheGameHasFocus() {
        createChannel(PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.hasWindowFocus());
        PushManager.FireNotification(activity, "Daily gift", "Come back", 10, 3, "MainManager", true, false, 0, null);

        // The alarm is due within these 10 seconds, yet nothing is shown while the game has focus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void schedulingAnIdAgainReplacesItsText() {
        createChannel(PackageManager.PERMISSION_GRANTED);
        PushManager.FireNotification(activity, "Old title", "Old text", 60, 5, "MainManager", false, false, 0, null);
        // Rescheduling id 5 with a 30 second delay replaces both the text and the earlier 60
        // second time, so the new title shows after 30 seconds.
        PushManager.FireNotification(activity, "New title", "New text", 30, 5, "MainManager", false, false, 0, null);

        leaveAndWait(30);
        assertEquals("New title", title(5));
        assertEquals("New text", shadowOf(notifications).getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void repeatingNotificationComesBackEachPeriod() {
        createChannel(PackageManager.PERMISSION_GRANTED);
        long now = ShadowSystem.currentTimeMillis();
        // This overload takes a sound name and a vibration flag but no image; the repeat is 3600
        // seconds.
        PushManager.FireNotification(activity, "Paint again", "Your book misses you", 60, 6, "MainManager", true,
                "chime", false, 3600, "com.quanetra.diamond.book.art.painting://book");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(now + 60000, alarm.triggerAtTime);
        // The first trigger follows the 60 second delay, and the repeat period of 3600 seconds
        // becomes an interval of 3600000 ms.
        assertEquals(3600000, alarm.interval);

        leaveAndWait(60);
        assertEquals("Paint again", title(6));
        PushManager.ClearAllNotifications(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        // Clearing removes the shown notification but not the repeating alarm, which shows it
        // again an hour later.
        assertEquals("Paint again", title(6));
    }

    @Test
    public void cancelledAlarmsNeverFireAndClearRemovesShownOnes() {
        createChannel(PackageManager.PERMISSION_GRANTED);
        PushManager.FireNotification(activity, "One", "1", 10, 7, "MainManager", false, false, 0, null);
        PushManager.FireNotification(activity, "Two", "2", 10, 8, "MainManager", false, false, 600, null);
        PushManager.FireNotification(activity, "Three", "3", 10, 9, "MainManager", false, false, 0, null);
        PushManager.FireNotification(activity, "Four", "4", 10, 10, "MainManager", false, false, 0, null);
        PushManager.CancelNotification(activity, 7);
        PushManager.CancelRepeatingNotification(activity, 8);
        PushManager.CancelNotification(activity, 99);
        // Of the four alarms, 7 is cancelled as one-time, 8 as repeating with its 600 second
        // period, and cancelling the unknown 99 changes nothing, which leaves 9 and 10.
        assertEquals(2, alarms.getScheduledAlarms().size());

        leaveAndWait(10);
        // Both remaining alarms have fired; ClearNotification then removes only id 9, and
        // ClearAllNotifications removes the rest.
        assertEquals(2, shadowOf(notifications).size());
        PushManager.ClearNotification(activity, 9);
        assertNull(title(9));
        assertEquals("Four", title(10));
        PushManager.ClearAllNotifications(activity);
        assertEquals(0, shadowOf(notifications).size());
    }

    /** The game starts AlarmCreator with an intent; Android runs it. */
    void startAlarmCreator(Intent intent) {
        // startService only records the intent; Robolectric then builds the service from that
        // recorded intent and runs create, handleIntent and destroy on this thread.
        activity.startService(intent.setClass(activity, AlarmCreator.class));
        Robolectric.buildIntentService(AlarmCreator.class, shadowOf(activity).getNextStartedService())
                .create().handleIntent().destroy();
    }

    static Intent alarm(int id, String title, long time, long repeat) {
        // The extras AlarmCreator reads. isRepeating follows from repeat being above zero, and the
        // time is a delay that leaveAndWait(30) reaches when it is 30.
        return new Intent().putExtra("isCancel", false).putExtra("isRepeating", repeat > 0).putExtra("id", id)
                .putExtra("time", time).putExtra("repeat", repeat).putExtra("title", title).putExtra("message", "m")
                .putExtra("unityClass", "MainManager").putExtra("useSound", true).putExtra("soundName", "")
                .putExtra("useVibration", true).putExtra("uri", "com.quanetra.diamond.book.art.painting://" + id);
    }

    static Intent cancel(int id, boolean repeating) {
        // A cancel carries only the id and whether its alarm was repeating.
        return new Intent().putExtra("isCancel", true).putExtra("isRepeating", repeating).putExtra("id", id);
    }

    @Test
    public void alarmCreatorSchedulesFromAnIntentsExtras() {
        // Only id 21 gets an image, and the big picture check below covers only id 21.
        startAlarmCreator(alarm(21, "Once", 30, 0).putExtra("image", png()));
        startAlarmCreator(alarm(22, "Every hour", 30, 3600));
        startAlarmCreator(alarm(23, "Every day", 30, 86400));

        leaveAndWait(30);
        Notification once = shadowOf(notifications).getNotification(21);
        assertEquals("Once", title(21));
        assertNotNull(once.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("com.quanetra.diamond.book.art.painting://21",
                shadowOf(once.contentIntent).getSavedIntent().getDataString());
        assertEquals("Every hour", title(22));
        assertEquals("Every day", title(23));
    }

    @Test
    public void alarmCreatorCancelsByIdAndIgnoresIdsBelowOne() {
        // Alarms 24 and 25 are cancelled with the kind they were scheduled as, 26 was never
        // scheduled, and the schedule and cancel for id 0 have no effect, so nothing is shown
        // after 30 seconds.
        startAlarmCreator(alarm(24, "Once", 30, 0));
        startAlarmCreator(alarm(25, "Every hour", 30, 3600));
        startAlarmCreator(alarm(0, "No id", 30, 0));
        startAlarmCreator(cancel(24, false));
        startAlarmCreator(cancel(25, true));
        startAlarmCreator(cancel(26, false));
        startAlarmCreator(cancel(0, true));

        leaveAndWait(30);
        assertEquals(0, shadowOf(notifications).size());
    }
}
