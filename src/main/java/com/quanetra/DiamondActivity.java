/*
 * Hosts the Unity player, forwards a launch URI to the Unity scene, switches the status and
 * navigation bars between shown and immersive states on request, reports the top display cutout
 * inset, and routes permission results to callbacks registered by request code. The bar methods
 * post their work to the UI thread. They apply the immersive flags to the Unity player view and
 * give it a listener that reapplies them whenever system UI visibility changes. Registered
 * permission callbacks live in a request-code map that the result handler reads.
 */
package com.quanetra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import io.quanetra.permissions.IPermissionActivity;

public class DiamondActivity extends UnityPlayerActivity implements IPermissionActivity {
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // If this activity object already holds a player, that player is quit and dropped before
        // super.onCreate builds a new one.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first launch, so a URI in the intent the activity
        // returns with is also forwarded.
        CheckIntent();
    }

    protected void CheckIntent() {
        Intent intent = getIntent();

        Uri uri = intent.getData();
        if(uri!=null){
            // Clearing the data makes later resumes with the same intent skip the message, so each
            // URI is sent once.
            intent.setData(null);
            String key = intent.getStringExtra("key");
            // The JSON is built by string concatenation, and a missing key extra is written as the
            // text null.
            UnityPlayer.UnitySendMessage("MainManager","OnOpenNotification", "{\"url\":\""+uri.toString()+"\",\"key\":\""+key+"\"}");
        }
    }

    /**
     * 接口 显示上方状态栏
     */
    public void ShowBar() {
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                showSystemUi();
                addUiVisibilityChangeListener();
            }
            // From KitKat up to before Marshmallow, Lollipop gets an explicit status bar color and
            // the other versions get a translucent status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {  // 4.4 to 6.0
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor("#ffffff00"));
                }
            }

            // Runs after both version branches; below KitKat both calls return at once without
            // changing anything.
            showSystemUi();
            addUiVisibilityChangeListener();
        });
    }
    public void clearLightStatusBar() {
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Passing 0 leaves only the immersive and hide-navigation flags, so any light
                // status bar flag set earlier is dropped.
                getWindow().getDecorView().setSystemUiVisibility(
                        DiamondActivity.addHideNavigationFlags(0));
            }
        });
    }
    public void setLightStatusBar() {
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        DiamondActivity.addHideNavigationFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }
        });

    }
    // 添加隐藏底部导航栏的Flag
    private static int addHideNavigationFlags (int flags)  {
        // ORs in three flags and keeps the caller's bits; for example, passing the light status
        // bar flag returns that flag plus the immersive-sticky and hide-navigation flags.
        return flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    private static int getLowProfileFlag ()  {
        // From Marshmallow the result already holds the hide-navigation flags, so the OR in
        // showSystemUi adds nothing new; older versions get low profile plus those flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }
    private void showSystemUi () {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // 使用addHideNavigationFlags()添加隐藏底部导航栏的Flag
        mUnityPlayer.setSystemUiVisibility(addHideNavigationFlags(getLowProfileFlag()));
    }
    private void addUiVisibilityChangeListener () {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // Each visibility change, such as the system revealing bars, reapplies the flags through
        // showSystemUi; the setter replaces any earlier listener, so repeated ShowBar calls leave
        // one listener.
        mUnityPlayer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(final int visibility) {
                DiamondActivity.this.showSystemUi();
            }
        });
    }


    public boolean isCanShowStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            return false;
        }
    }

    public int getTopSafeAreaHeight() {
        int height = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Height stays 0 below Pie or when the window has no cutout; otherwise it is the
            // cutout's safe top inset in pixels.
            DisplayCutout displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                height = displayCutout.getSafeInsetTop();
            }
        }
        return height;
    }

    /**
     * Keyed by permission request code; registering the same code again replaces the earlier
     * callback.
     */
    private SparseArray<OnPermissionCallback> permissionCallback = new SparseArray<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnPermissionCallback callback = permissionCallback.get(requestCode);
        // Results for codes with no registered callback are ignored, and a callback stays
        // registered after it runs.
        if (callback == null) return;
        callback.requestResult(permissions, grantResults);
    }

    @Override
    public void addPermissionCallback(int requestCode ,OnPermissionCallback callback){
        permissionCallback.put(requestCode,callback);
    }
}
