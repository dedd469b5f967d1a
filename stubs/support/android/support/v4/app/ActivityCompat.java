/*
 * Stand-in for the support library's ActivityCompat: no registry serves a support-v4 with these
 * calls, so they hand on to the framework's own Activity permission calls.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Unlike the support library's ActivityCompat, which below API 23 reports the results itself,
     * this always calls the framework method.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
