/*
 * Drives DiamondActivity through Robolectric's lifecycle controller and checks what it sets up and
 * sends: a single UnityPlayer as its content, deep-link messages to the game's MainManager, the
 * window and system UI flags, the top safe area, and how permission results are routed by request
 * code. The helpers launch and unityMessages are shared with SystemToolTest and
 * BranchUnityHelperTest. Messages to Unity are read back from the log lines under the "Unity" tag.
 */
package com.quanetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiamondActivityTest {
    /**
     * The app's package name, which the link tests also use as the deep-link scheme.
     */
    public static final String PACKAGE = "com.quanetra.diamond.book.art.painting";

    /** Launches DiamondActivity as Android's launcher does. */
    public static ActivityController<DiamondActivity> launch() {
        // Resolves the manifest's main launcher activity; setup then runs create, start,
        // postCreate, resume and visible in order.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        return Robolectric.buildActivity(DiamondActivity.class, launch).setup();
    }

    /** What the Unity stand-in was sent, one "object.method: message" a line. */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Other lines under the tag are skipped, and the prefix is removed so entries read
            // like "MainManager.OnOpenNotification: {...}".
            if (item.msg.startsWith("UnitySendMessage ")) {
                messages.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    @Test
    public void launchCreatesOneShownPlayer() {
        DiamondActivity activity = launch().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // The player's static currentActivity has to point at the launched activity.
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void linkIsSentOnceAndANewIntentAtTheNextResume() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(PACKAGE + "://open?page=7")).putExtra("key", "daily");
        // A notification's tap target carries only the uri; the manifest's filter must lead it here.
        Intent tap = new Intent().setData(Uri.parse(PACKAGE + "://gift"));
        assertEquals(DiamondActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(tap, 0).activityInfo.name);

        ActivityController<DiamondActivity> controller = Robolectric.buildActivity(DiamondActivity.class, link).setup();
        // Three resumes give two messages: setup's resume sends the launch link, this pause and
        // resume sends nothing again, and the next resume sends the tap.
        controller.pause().resume();
        // newIntent replaces the activity's intent before the resume; the tap has no "key" extra,
        // so the JSON carries the text "null".
        controller.pause().newIntent(tap).resume();

        List<String> expected = new ArrayList<>();
        expected.add("MainManager.OnOpenNotification: {\"url\":\"" + PACKAGE + "://open?page=7\",\"key\":\"daily\"}");
        expected.add("MainManager.OnOpenNotification: {\"url\":\"" + PACKAGE + "://gift\",\"key\":\"null\"}");
        assertEquals(expected, unityMessages());
    }

    @Test
    public void launchWithoutDataSendsNothing() {
        // The launcher intent has no data uri, so neither resume sends anything.
        launch().pause().resume();
        assertEquals(new ArrayList<String>(), unityMessages());
    }

    @Test
    public void statusBarFlagsAreSetAndReappliedFromTheGameThread() throws InterruptedException {
        DiamondActivity activity = launch().get();
        View player = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // ShowBar is called from another thread, as the game's scripts call it. After the join,
        // idling the main looper runs what it posted; without the idle the flags would still be
        // unchanged.
        Thread game = new Thread(activity::ShowBar);
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The player's visibility must equal exactly these four flags, with FLAG_FULLSCREEN
        // cleared from the window.
        int hidden = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(hidden, player.getSystemUiVisibility());

        // The system shows the bars again: the flags are put back.
        player.setSystemUiVisibility(0);
        // The change is dispatched by hand because Robolectric has no system UI to report it; the
        // dispatch reaches the activity's visibility listener, which sets the hidden flags again.
        player.dispatchSystemUiVisibilityChanged(0);
        assertEquals(hidden, player.getSystemUiVisibility());

        View decor = activity.getWindow().getDecorView();
        // The decor view carries the sticky and hide-navigation flags without LAYOUT_STABLE.
        // setLightStatusBar adds only the light status bar bit, and clearLightStatusBar removes
        // only that bit.
        int navigation = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        activity.setLightStatusBar();
        assertEquals(navigation | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
        activity.clearLightStatusBar();
        assertEquals(navigation, decor.getSystemUiVisibility());
        assertTrue(activity.isCanShowStatusBar());
    }

    @Test
    public void topSafeAreaIsZeroWithoutACutout() {
        // Robolectric's window session gives a window no display cutout, so only this case runs here.
        assertEquals(0, launch().get().getTopSafeAreaHeight());
    }

    @Test
    public void permissionResultsGoToTheCallbackOfTheirCode() {
        DiamondActivity activity = launch().get();
        List<String> got = new ArrayList<>();
        // Two callbacks share code 7 and only "second" is recorded, so a later registration
        // replaces the earlier one. A result for code 8, which has no callback, is dropped, and
        // the arrays reach the callback unchanged.
        activity.addPermissionCallback(7, (permissions, results) -> got.add("first"));
        activity.addPermissionCallback(7, (permissions, results) -> {
            assertArrayEquals(new String[] {"android.permission.CAMERA"}, permissions);
            assertArrayEquals(new int[] {-1}, results);
            got.add("second");
        });

        activity.onRequestPermissionsResult(8, new String[] {"android.permission.CAMERA"}, new int[] {0});
        activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {-1});

        List<String> expected = new ArrayList<>();
        expected.add("second");
        assertEquals(expected, got);
    }
}
