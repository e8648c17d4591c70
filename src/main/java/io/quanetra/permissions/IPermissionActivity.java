/*
 * Lets an activity accept a callback, keyed by request code, for permission results.
 */
package io.quanetra.permissions;

public interface IPermissionActivity {
    void addPermissionCallback(int requestCode, OnPermissionCallback callback);
    interface OnPermissionCallback {
        void requestResult(String[] permissions, int[] requestResult);
    }
}
