package com.ixlerel.dev13548.app105546;

import android.content.Context;

/** The app's name, for the share texts that fall back to it. */
final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the app's label, 0 when the label is no resource. */
    static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string that labelId names, or the app's label when labelId names none (such as -1). */
    static String getAppName(Context context, int labelId) {
        // Only a positive id is looked up. Zero and negative ids fall back to the label loaded
        // through the package manager, which also covers a label given as plain text.
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
