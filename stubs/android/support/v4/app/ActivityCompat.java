// Stand-in for android.support.v4.app.ActivityCompat (support library v4): runtime permission requests.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Before API 23 permissions are granted at install, so the result is the current grant state. */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        final int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
        }
        // The support library posts the result only when the activity implements
        // OnRequestPermissionsResultCallback; this stub calls onRequestPermissionsResult on any
        // activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.onRequestPermissionsResult(requestCode, permissions, results);
            }
        });
    }
}
