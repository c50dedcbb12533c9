package com.zenlerex.loveislove;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Handles each request off the main thread and tells the result by a local broadcast named after
 * the service, com.zenlerex.loveislove.[service].broadcast.[result], with CATEGORY_DEFAULT and the
 * request's extras. A service that is started with startForegroundService goes into the foreground.
 */
abstract class BroadcastingIntentService extends IntentService {
    private final boolean foreground;

    BroadcastingIntentService(boolean foreground) {
        // IntentService handles requests one at a time on a worker thread named AudioCache.
        super("AudioCache");
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // Runs on every start command, before the request is queued, with one notification id
            // for all these services. On Android 8 and up the audio_cache channel must already
            // exist.
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final Intent result(Intent request, String result) {
        // For example FileDownloader and DOWNLOADED give
        // com.zenlerex.loveislove.FileDownloader.broadcast.DOWNLOADED; renaming a class changes
        // its actions.
        Intent intent = new Intent("com.zenlerex.loveislove." + getClass().getSimpleName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras let a receiver tell which request this result answers.
        intent.putExtras(request);
        return intent;
    }

    final void send(Intent result) {
        // Local broadcasts reach receivers in this process only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
