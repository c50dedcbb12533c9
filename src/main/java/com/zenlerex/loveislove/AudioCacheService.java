/*
 * Keeps an in-memory map from media URLs to cached audio files and tracks which named cache file
 * is active. It hands the slow work to other services: FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader persist maps, and AudioCacheUpdater records downloads that
 * belong to a cache file that is no longer active. Requests come in through onStartCommand intents
 * or direct calls such as downloadFile. Results come back as local broadcasts to four inner
 * receivers registered in onCreate. Those receivers update the active map, the pending URL set,
 * the foreground counter and the save and load markers, then rebroadcast under this service's own
 * BroadcastCategory actions. Every foreground hold must be released exactly once, and a load
 * requested during a save waits until that save ends.
 */
package com.zenlerex.loveislove;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the service through ServiceBinder, and through CacheStatusListener they can
 * attach one listener for item status changes.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts outstanding foreground holds. startForegroundWith raises it, and each completion path
     * lowers it. It is clamped at zero. When it reaches zero, the service saves if anything
     * changed and leaves the foreground.
     */
    private int foregroundCount;

    /**
     * Outside listener set by setStatusListener. cacheStatusListener calls it after sending the
     * STATUS_CHANGE broadcast, and it may be null.
     */
    private CacheStatusListener.StatusListener statusListener;
    /**
     * Assigned in onCreate, and null before then. It carries both the receiver registrations and
     * every broadcast this service sends.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Static registry shared with the helper services through registerCacheMap and getCacheMap. It
     * is created lazily on the first registration, so it stays null until a map is registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // cache maps by file name
    /**
     * Stays empty until setCurrentFile runs. While it is empty, saveIfChanged does nothing,
     * because saveFile rejects empty names.
     */
    String currentFileName = ""; // save or load cache here unless a file name is given in the request.
    /**
     * Created on the first addPendingUrl and set back to null each time it becomes empty, so a
     * null check tells whether any download is outstanding.
     */
    private Set<String> pendingUrls; // URLs being downloaded. null means not downloading.
    /**
     * Null until onCreate sets it to "". It is used both to drop a repeated load of the same name
     * and to ignore loader results for any other file.
     */
    private String loadingFile; // empty string if not loading.
    /**
     * Null until onCreate sets it to "". saveFile refuses a second save of the same name while
     * this holds it, and the saver receiver ignores results for any other name.
     */
    private String savingFile; // empty string if not saving.
    /**
     * Holds a single name only, so a second load deferred during the same save replaces the first.
     */
    private String pendingLoadName = ""; // load this file after the current save request finishes.
    /**
     * Together with lastChangeTime, this decides hasUnsavedChanges. A save counts only when its
     * SAVED broadcast arrives, and then as of the time it was requested.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and on each applied load or merge. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long savingTime; // when the save in savingFile was requested.

    /**
     * Attached to every map this service makes active, including maps taken from the registry, so
     * deletions the map performs are reported as DELETED, or as ERROR with the key in EXTRA_FILE
     * and a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the service object is constructed, before onCreate, with getMaxCacheSize().
     * onCreate replaces it if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener); // Maps item URLs to file names.

    /**
     * Attached to the active map in onCreate, setCurrentFile and the merge path. Each status
     * change first updates lastChangeTime, which is what marks the map as needing a save. It then
     * broadcasts STATUS_CHANGE with the status name in EXTRA_STATUS and the item key in
     * EXTRA_FILE, and finally forwards the change to the outside listener.
     */
    private CacheStatusListener.StatusListener cacheStatusListener = new CacheStatusListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BroadcastCategory.STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void setStatusListener(CacheStatusListener.StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ( NotificationManager )getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Attaching cacheStatusListener here is what lets later status changes move lastChangeTime
        // and reach broadcast listeners.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), this.deleteListener);
        }
        this.cacheMap.statusListener = this.cacheStatusListener;

        // The filter lists the five FileDownloader result actions, and FileDownloaderReceiver
        // dispatches on them. The null check keeps the receiver from being registered twice.
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.zenlerex.loveislove.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zenlerex.loveislove.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zenlerex.loveislove.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zenlerex.loveislove.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zenlerex.loveislove.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.zenlerex.loveislove.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zenlerex.loveislove.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zenlerex.loveislove.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // "" means no save in progress. Until this line the field is null.
                this.savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.zenlerex.loveislove.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zenlerex.loveislove.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zenlerex.loveislove.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zenlerex.loveislove.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // "" means no load in progress. Until this line the field is null.
                this.loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.zenlerex.loveislove.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zenlerex.loveislove.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zenlerex.loveislove.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Request actions handled in onStartCommand. START and SET_ITEM only cause the service to
     * start, since their branches are empty.
     */
    public static final String ACTION_START = "com.zenlerex.loveislove.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.zenlerex.loveislove.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.zenlerex.loveislove.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.zenlerex.loveislove.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.zenlerex.loveislove.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.zenlerex.loveislove.AudioCache.action.DELETE";

    /**
     * Actions this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT.
     * Clients listen for these instead of the helper services' own action names.
     */
    public static class BroadcastCategory {
        public static final String DOWNLOADED = "com.zenlerex.loveislove.AudioCache.broadcast.DOWNLOADED";
        public static final String ALREADY_IN_CACHE = "com.zenlerex.loveislove.AudioCache.broadcast.ALREADY_IN_CACHE";
        public static final String DOWNLOADING = "com.zenlerex.loveislove.AudioCache.broadcast.DOWNLOADING";
        public static final String LOADED = "com.zenlerex.loveislove.AudioCache.broadcast.LOADED";
        public static final String SAVED = "com.zenlerex.loveislove.AudioCache.broadcast.SAVED";
        public static final String CANCELLED = "com.zenlerex.loveislove.AudioCache.broadcast.CANCELLED";
        public static final String DELETED = "com.zenlerex.loveislove.AudioCache.broadcast.DELETED";
        public static final String STATUS_CHANGE = "com.zenlerex.loveislove.AudioCache.broadcast.STATUS_CHANGE";
        public static final String ERROR = "com.zenlerex.loveislove.AudioCache.broadcast.ERROR";
    }
    /**
     * Extra keys shared by requests to this service, intents to the helper services, and outgoing
     * broadcasts. In STATUS_CHANGE and ERROR broadcasts, EXTRA_FILE holds an item key, or "" in
     * broadcastError.
     */
    public static final String EXTRA_FROM_URI = "com.zenlerex.loveislove.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.zenlerex.loveislove.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.zenlerex.loveislove.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.zenlerex.loveislove.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = "com.zenlerex.loveislove.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.zenlerex.loveislove.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.zenlerex.loveislove.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.zenlerex.loveislove.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.zenlerex.loveislove.extra.ONLY_IF_CHANGED";

    /**
     * Fixed value passed to each AudioCacheMap this service creates: 1024.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Results that do not name savingFile are dropped, so a result from a save that was replaced
     * by a newer one is ignored. Success, cancel and error each clear savingFile and then start
     * any deferred load. Only SAVED moves lastSaveTime, so after a cancel or error
     * hasUnsavedChanges stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenlerex.loveislove.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    // Recording the time the save was requested is what makes hasUnsavedChanges
                    // return false until the next status change, including one made during the save.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BroadcastCategory.SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the marker lets a later saveFile for the same name go ahead instead
                    // of being rejected as already in progress.
                    savingFile = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        // start loading a file that was requested while we were still saving.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.zenlerex.loveislove.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        // start loading a file that was requested while we were still saving.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.zenlerex.loveislove.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    // This ERROR carries only an empty EXTRA_FILE and no file name.
                    broadcastError();
                    savingFile = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        // start loading a file that was requested while we were still saving.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheLoader. A plain LOADED result is applied only if it is
     * still the file being loaded. A merge-and-delete LOADED result folds another file's entries into
     * the active map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the other branches, plain load results with an empty or null name are dropped
            // before the loadingFile check.
            String action = intent.getAction();

            if ("com.zenlerex.loveislove.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(filename != null && filename.length() > 0) {
                    // A merge-and-delete result is applied only when the loaded file is not the
                    // active one and a map for it is found in the registry. If either check fails,
                    // nothing changes and no LOADED is sent.
                    if(mergeAndDelete) {
                        if(!filename.equals(currentFileName)) {
                            // file was loaded, but active file is already different.
                            // merge the loaded file with the active one and delete it.
                            AudioCacheMap loadedCacheMap = AudioCacheService.getCacheMap(filename);
                            if(loadedCacheMap != null) {
                                if (loadedCacheMap != null) {
                                    // Moving both listeners onto the loaded map means its status
                                    // changes and deletions report through this service once it
                                    // becomes active.
                                    loadedCacheMap.deleteListener = deleteListener;
                                    loadedCacheMap.statusListener = cacheStatusListener;
                                    // merge unless it's already the same object or cacheMap is null.
                                    if (loadedCacheMap != cacheMap  && cacheMap != null) {
                                        // merge is called on the loaded map with the active map as
                                        // its argument. The loaded map object then replaces the
                                        // active one and is registered under currentFileName, so
                                        // the active name now points to the combined map.
                                        loadedCacheMap.merge(cacheMap);
                                    }
                                    cacheMap = loadedCacheMap;
                                    AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                                }
                                // delete the cache file.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // mark the file as not found.
                                setNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (AudioCacheService.cacheMaps != null) {
                                        // After removal, getCacheMap for the merged file's name
                                        // returns null. Its entries remain reachable only through
                                        // the active file's map.
                                        AudioCacheService.cacheMaps.remove(filename);
                                    }
                                }
                                // Marking the merge as a change makes the next saveIfChanged write
                                // the combined map under currentFileName.
                                lastChangeTime = System.currentTimeMillis();
                                // The LOADED broadcast names the merged file, not currentFileName.
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(loadingFile)) {
                        // copyMemCache true folds the current in-memory map into the loaded one.
                        // If no map is registered under this name, setCurrentFile starts a fresh
                        // map and calls loadCache, which returns at once because loadingFile still
                        // equals the name. loadingFile is cleared only after this call.
                        setCurrentFile(filename, true);
                        // Clearing the deferred name stops the same file from being loaded again
                        // when a running save finishes.
                        if(filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // A freshly loaded map counts as changed, so hasUnsavedChanges is true
                        // until the next acknowledged save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // AudioCacheLoader no longer active
                        loadingFile = "";
                    }
                }
            } else if ("com.zenlerex.loveislove.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress is cancelled. currentFileName and cacheMap stay as
                // they were.
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    // AudioCacheLoader no longer active
                    loadingFile = "";
                }
            } else if ("com.zenlerex.loveislove.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge-and-delete request, a missing file is only flagged in preferences,
                // and loadingFile is left alone. For a plain load, ERROR is sent and the load
                // marker is cleared, while the active file and map stay the same.
                if(mergeAndDelete) {
                    setNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        // AudioCacheLoader no longer active
                        loadingFile = "";
                    }
                }
            } else if ("com.zenlerex.loveislove.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete requests are ignored completely.
                if(!mergeAndDelete) {
                    if(filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        // AudioCacheLoader no longer active
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts to FileDownloader results. updatedAudioCache is true when the download was started
     * for the cache file that is still active, because downloadFile stamps currentFileName into
     * EXTRA_AUDIO_CACHE_FILENAME. Otherwise the active map is touched only if it already marks the
     * URL as downloaded. Example: a download starts under "a", then the active file becomes "b".
     * DOWNLOADED arrives naming "a", so unless b's map has the URL as downloaded, the active map
     * is left alone and the result goes to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean updatedAudioCache = (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFileName));

            // This branch does not return, but the later checks compare different actions, so none
            // of them run after it.
            if ("com.zenlerex.loveislove.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // If the item URL and file name are not found in the AudioCacheMap object, do not add them.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0 && (updatedAudioCache || AudioCacheService.this.cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // An ArraySet keeps a single entry for a URL that downloadFile already added.
                    // This branch does not take a foreground hold.
                    AudioCacheService.this.addPendingUrl(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BroadcastCategory.DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.zenlerex.loveislove.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if (updatedAudioCache || AudioCacheService.this.cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is fired only after the map records the
                        // download. A cancelled PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // fromUri may not be in the pendingUrls collection.
                        boolean releaseForeground = updatedAudioCache || isPendingUrl(fromUri);
                        // Removal comes after releaseForeground is computed. Done first,
                        // isPendingUrl would be false here and the hold would never be released.
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }

                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Each finished download releases one hold. At zero, the service saves if
                        // anything changed and stops foreground, which also removes the progress
                        // notification.
                        if(releaseForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Let AudioCacheUpdater record the download when it belongs to another cache file.
                    if(!updatedAudioCache) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater is started only when the cache file name, URL and target
                        // path are all non-empty. When the active map already marked the URL as
                        // downloaded but the download belongs to another file, both this block and
                        // the one above run.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.zenlerex.loveislove.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // copy all the extras from intent to updaterIntent.
                            if (intent != null) {
                                // The updater intent carries every downloader extra, including the
                                // autoplay ones, plus the key and path under EXTRA_KEY and
                                // EXTRA_PATH.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Each remaining branch returns, so at most one of them runs per broadcast.
                return;
            }

            // Progress only refreshes the shared download notification. The item status and
            // pending set stay as they are.
            if ("com.zenlerex.loveislove.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // If the item URL and file name are not found in the AudioCacheMap object, do not add them.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0 && (updatedAudioCache || AudioCacheService.this.cacheMap.isDownloaded(fromUri))) {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The file name is the part after the last '/', or after the last '\\' if
                    // there is no '/'. Example: "/files/cache/abc.mp3" gives "abc.mp3", and a path
                    // with neither separator is used whole.
                    String fileName = "";
                    if(toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if(pos < 0) { pos = toPath.lastIndexOf('\\'); }
                        if(pos >= 0) {
                            fileName = toPath.substring(pos + 1);
                        } else {
                            fileName = toPath;
                        }
                    }

                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the same id as startForeground, so it updates the foreground
                    // notification in place. Because the builder is shared, the content text set
                    // here remains until downloadFile resets it.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.zenlerex.loveislove.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // If the item URL and file name are not found in the AudioCacheMap object, do not add them.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0 && (updatedAudioCache || AudioCacheService.this.cacheMap.isDownloaded(fromUri))) {
                    // The status is always set to CANCELLED. A foreground hold is released only
                    // for downloads of the active file or URLs still pending.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (updatedAudioCache || isPendingUrl(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.zenlerex.loveislove.FileDownloader.broadcast.ERROR".equals(action)) {
                // If the item URL and file name are not found in the AudioCacheMap object, do not add them.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0 && (updatedAudioCache || AudioCacheService.this.cacheMap.isDownloaded(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A message from the downloader is sent in EXTRA_ERROR_MESSAGE, and without one
                    // an empty ERROR is sent.
                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BroadcastCategory.ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (updatedAudioCache || isPendingUrl(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results, which concern downloads recorded on a cache file other
     * than the active one. SAVED fires any autoplay intent and always broadcasts DOWNLOADED. All
     * three results release a foreground hold only when the key is still pending. CANCELLED and
     * ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenlerex.loveislove.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    if(isPendingUrl(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // not pending.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zenlerex.loveislove.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0 && isPendingUrl(key)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.zenlerex.loveislove.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0 && isPendingUrl(key)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Extra keys for helper-service requests and results. EXTRA_KEY and EXTRA_PATH carry the URL
     * and path to AudioCacheUpdater, and EXTRA_MERGE_AND_DELETE marks loader results that belong
     * to a merge rather than a plain load.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zenlerex.loveislove.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.zenlerex.loveislove.extra.KEY";
    public static final String EXTRA_PATH = "com.zenlerex.loveislove.extra.PATH";
    public static final String EXTRA_OVERWRITE = "com.zenlerex.loveislove.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.zenlerex.loveislove.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.zenlerex.loveislove.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenlerex.loveislove.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.zenlerex.loveislove.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.zenlerex.loveislove.extra.TOTAL_BYTES";
    public static final String EXTRA_MERGE_AND_DELETE = "com.zenlerex.loveislove.extra.MERGE_AND_DELETE";

    /**
     * Every call must be matched by exactly one decrement in a completion handler, or by
     * releaseForeground when a request ends without a download, or foreground is never stopped.
     */
    private void startForegroundWith(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamping keeps extra releases from pushing the count negative. Example: a count of 1 drops
     * to 0, which triggers a save and stopForeground. A further release takes it to -1, which is
     * reset to 0 and saves and stops again.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves to currentFileName only when a change came after the last acknowledged save. An empty
     * currentFileName makes this do nothing.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            saveFile(currentFileName, cacheMap);
        }
    }

    /**
     * Saves unconditionally, even when nothing changed.
     */
    void saveCache(String filename) {
        saveFile(filename, cacheMap);
    }

    /**
     * A save for the name already being saved is dropped, not queued. A different name replaces
     * savingFile, so the earlier save's result is ignored. Example: "a" is saving and
     * saveFile("b") runs; a SAVED for "a" then no longer matches. The map is registered under the
     * name before the saver starts because the intent carries only the name. savingTime records
     * the request time that SAVED later copies into lastSaveTime.
     */
    private void saveFile(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() == 0 || cacheMap == null || filename.equals(savingFile)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, cacheMap);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * A second load of the name already loading is ignored. A different name replaces loadingFile,
     * so the older load's results are dropped by the loader receiver. The loader is started with
     * startService, not as a foreground service.
     */
    void loadCache(String filename) {
        if(filename == null || filename.length() == 0 || filename.equals(loadingFile)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(loadIntent);
        if(filename.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * An empty name is ignored. A null map removes the entry, because ConcurrentHashMap accepts no
     * null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() == 0) {
            return;
        }
        if(AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (AudioCacheService.cacheMaps != null) {
            if (cacheMap != null) {
                AudioCacheService.cacheMaps.put(filename, cacheMap);
            } else {
                AudioCacheService.cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, for an unregistered name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename == null || filename.length() == 0 || AudioCacheService.cacheMaps == null) {
            return null;
        }
        return AudioCacheService.cacheMaps.get(filename);
    }

    /**
     * If no map is registered under the name, the active map is replaced by a fresh empty one
     * without merging. That map is registered, and a load is requested to fill it. Otherwise the
     * registered map is reused, its listeners are moved to this service, and with copyMemCache the
     * old active map's entries are merged into it. Either way the name becomes currentFileName.
     */
    void setCurrentFile(String filename, boolean copyMemCache) {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);
        if(newCacheMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), this.deleteListener);
            cacheMap.statusListener = this.cacheStatusListener;
            AudioCacheService.registerCacheMap(filename, this.cacheMap);
            this.loadCache(filename);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = cacheStatusListener;
            // newCacheMap is not new, can be old cacheMap or from map.
            if(copyMemCache) {
                // merge unless it's already the same object or old cacheMap is null.
                if(newCacheMap != cacheMap && cacheMap != null) {
                    newCacheMap.merge(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        currentFileName = filename;
    }

    /**
     * A strict comparison on millisecond times. Both start at 0, so there is nothing to save until
     * the first change. Example: a save requested at 1000 with the last change at 1000 leaves
     * nothing unsaved, while a change at 1001 does not.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on demand so that null can mean no downloads are outstanding.
     */
    private void addPendingUrl(String url) {
        if(pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    boolean isPendingUrl(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    // prefetch a media URL unless it's queued or previously downloaded.
    public final boolean download(String keyUrl) {
        // Never overwrites or autoplays, so an entry already cached whose file exists only gets
        // ALREADY_IN_CACHE.
        return downloadFile(keyUrl, false, false, null /* pendingintent */);
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so each
     * later build starts from the last values set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Download a media URL unless it's queued.
    // Unless overwriteAllowed is true, don't download if the file is already in the cache.
    public final boolean downloadFile(String keyUrl, boolean overwriteAllowed, boolean autoplayWhenDownloaded, PendingIntent autoplayIntent) {
        if (isPendingUrl(keyUrl)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        AudioCacheService.this.startForegroundWith(notification);

        if (cacheMap == null || keyUrl == null || keyUrl.length() <= 0) {
            releaseForeground();
            return false;
        }
        if (!overwriteAllowed) {
            // If the item is in cacheMap and the file exists, don't download it unless overwrite is allowed.
            if (cacheMap.isCached(keyUrl)) {
                String previouslyDownloadedPath = cacheMap.getPath(keyUrl);
                if (new File(previouslyDownloadedPath).exists()) {
                    cacheMap.setStatus(keyUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(keyUrl, previouslyDownloadedPath);
                    releaseForeground();
                    return true;
                }
            }
        }

        if (!NetworkUtils.isAvailable()) {
            releaseForeground();
            return false;
        }

        // The status becomes QUEUED before a file name is assigned, so listeners see QUEUED even
        // if the file name changes.
        cacheMap.setStatus(keyUrl, CacheItem.Status.QUEUED);

        new File(cacheMap.getCacheDir()).mkdirs();
        // Each call makes and stores a new file name, even when it overwrites. The target path is
        // derived from that new name.
        final String newFileName = cacheMap.createFileName(keyUrl);
        cacheMap.setFileName(keyUrl, newFileName);
        String fileUrlPath = cacheMap.getPath(keyUrl);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, keyUrl);
        downloadIntent.putExtra(EXTRA_TO_PATH, fileUrlPath);
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplayWhenDownloaded);
        // This tag lets FileDownloaderReceiver tell, when the result arrives, whether the download
        // still belongs to the active cache file.
        downloadIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // Don't overwrite an existing target file.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        // Reject responses with content type text/html.
        ArrayList<String> contentTypeList = new ArrayList<String>();
        contentTypeList.add("text/html");
        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, contentTypeList);

        startService(downloadIntent);
        // The URL becomes pending only after startService, so it is not pending on any earlier
        // return path.
        AudioCacheService.this.addPendingUrl(keyUrl);
        return true;
    }

    /**
     * Returns true whenever the URL is cached and the network check passes, even if the path is
     * empty. The outcome of the actual deletion comes later as a DELETED or ERROR broadcast. When
     * the file is already missing, the entry is reset to not-downloaded with READY status and no
     * broadcast is sent.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        if (cacheMap.isCached(fromUri)) {
            final String filePath = cacheMap.getPath(fromUri);

            if(filePath != null && filePath.length() > 0) {
                File fullFile = new File(filePath);
                if (fullFile.exists()) {
                    FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean result) {
                            // On success the entry keeps its place in the map but is marked not
                            // downloaded, with READY status.
                            if (result) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    delTask.execute(new String[]{filePath});
                } else {
                    // filePath file is missing from the cache folder.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Accessors for the current cacheMap.
    public final String getCacheDirPath() {
        return this.cacheMap != null ? this.cacheMap.getCacheDir() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final void setFlag(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, value);
        }
    }

    /**
     * Passes the progress value to the map's setProgress unchanged.
     */
    public final void setProgress2(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getTempPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String act = intent.getAction();
        if (act.equals(ACTION_START)) {
        } else if (act.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED, the save is skipped when nothing changed after the last
            // acknowledged save.
            if(onlyIfChanged && !hasUnsavedChanges()) {
            } else {
                saveCache(filename);
            }
        } else if (act.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // A load asked for while a save is in progress waits until the save has finished.
            if (savingFile != null && savingFile.length() > 0) {
                // Only the most recent deferred name is kept. The saver receiver starts it once
                // the save succeeds, is cancelled or fails.
                pendingLoadName = filename;
            } else {
                loadCache(filename);
            }
        } else if (act.equals(ACTION_SET_ITEM)) {
        } else if (act.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwriteAllowed = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplayWhenDownloaded = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(fromUri, overwriteAllowed, autoplayWhenDownloaded, autoplayIntent);
        } else if (act.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Writes a true flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. apply() saves it in the background. An empty name writes nothing.
     */
    static private void setNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) {
            return;
        }
        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        this.saveIfChanged();
        // release the listeners held by cacheMap.
       if(cacheMap != null) {
           cacheMap.statusListener = null;
           cacheMap.deleteListener = null;
       }
       cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * DOWNLOADED carries the source URL and the saved path. DELETED and ALREADY_IN_CACHE use the
     * same two extras.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BroadcastCategory.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BroadcastCategory.ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BroadcastCategory.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BroadcastCategory.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BroadcastCategory.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when no message is available. EXTRA_FILE is "" and there is no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BroadcastCategory.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The deletion callers pass the item's URL key as the first argument, so EXTRA_FILE holds that
     * key and the message names the path.
     */
    final void broadcastErrorMessage(String filePath, String resultString) {
        Intent intent = new Intent();
        intent.setAction(BroadcastCategory.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, resultString);
        intent.putExtra(EXTRA_FILE, filePath);
        broadcastManager.sendBroadcast(intent);
    }
}
