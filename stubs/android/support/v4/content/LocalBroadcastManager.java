// Stand-in for the Android support library's LocalBroadcastManager, which no registry here serves.
// It holds only the members the project calls: each sent Intent is delivered on the main thread to
// every receiver registered in this process whose IntentFilter matches its action and categories.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A changed application context drops all receivers; the library keeps one instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return receivers.containsKey(receiver);
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        List<BroadcastReceiver> matching = new ArrayList<>();
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            IntentFilter filter = entry.getValue();
            // This checks action and categories only; the library also matches data and type.
            if (filter.matchAction(intent.getAction()) && filter.matchCategories(intent.getCategories()) == null) {
                matching.add(entry.getKey());
            }
        }
        for (final BroadcastReceiver receiver : matching) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A receiver unregistered after the send no longer gets it.
                    if (isRegistered(receiver)) {
                        receiver.onReceive(appContext, intent);
                    }
                }
            });
        }
        return !matching.isEmpty();
    }
}
