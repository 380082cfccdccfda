/*
 * Receives broadcasts and takes no action on any of them.
 */
package com.ixlerel.dev13548.app105546;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally ignores all broadcasts.
    }

}
