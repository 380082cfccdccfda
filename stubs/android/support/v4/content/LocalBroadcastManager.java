// Stand-in for android.support.v4.content.LocalBroadcastManager (support library v4):
// broadcasts inside this process, delivered on the main looper to receivers whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // One manager per application, as the process holds one application.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            // The support library keeps its first manager for the whole process; this stub makes a
            // new one whenever the application context differs, dropping every registration.
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** Queues the intent for every matching receiver; returns true when at least one matched. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matched.add(receivers.get(i));
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matched) {
                    // A receiver unregistered and registered again before delivery still gets this
                    // intent here, while the support library skips its old, dead registration.
                    if (isRegistered(receiver)) {
                        receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }
}
