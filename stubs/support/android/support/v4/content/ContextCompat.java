/*
 * Stand-in for the support library's ContextCompat: no registry serves a support-v4 with this call,
 * so it hands on to the framework's own Context permission check.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
