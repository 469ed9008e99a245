/*
 * Runs as an Android service that keeps an in-memory AudioCacheMap of audio items keyed by source
 * URI, and hands the actual downloading, saving, loading and updating to the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services through intents. Those services
 * report back through LocalBroadcastManager, and the four inner receivers turn their reports into
 * item status changes, foreground notification updates and this service's own BROADCAST_* events.
 * A static registry maps cache file names to maps, so a map registered under a name can later be
 * fetched by that name through getCacheMap. savingFileName and loadingFileName stop a second save
 * or load of the same file from starting while one is in flight, and lastUpdateTime versus
 * lastSaveTime decides whether a save is needed. Downloads are counted in activeDownloads and
 * pendingDownloads, and the service leaves the foreground only when that count drops to zero.
 */
package com.ixlerel.dev11395.app108560;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads and caches audio files.
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
public class AudioCacheService extends Service implements CacheSnapshot {

    // Actions that onStartCommand dispatches on; ACTION_START and ACTION_SET_ITEM are accepted but
    // take no action there.
    public static final String ACTION_START = "com.ixlerel.dev11395.app108560.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.ixlerel.dev11395.app108560.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.ixlerel.dev11395.app108560.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ixlerel.dev11395.app108560.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.ixlerel.dev11395.app108560.AudioCache.action.SET_ITEM";

    // Actions this service sends through LocalBroadcastManager, so only receivers registered with
    // the in-process local manager get them; each one carries CATEGORY_DEFAULT.
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.ixlerel.dev11395.app108560.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR";

    // Extra keys shared with the helper services and with listeners; the private MERGE_AND_DELETE
    // key tags loader requests made by mergeCacheFile so the loader receiver can tell merge loads
    // apart from normal ones.
    public static final String EXTRA_FILENAME = "com.ixlerel.dev11395.app108560.extra.FILENAME";
    public static final String EXTRA_KEY = "com.ixlerel.dev11395.app108560.extra.KEY";
    public static final String EXTRA_PATH = "com.ixlerel.dev11395.app108560.extra.PATH";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev11395.app108560.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev11395.app108560.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev11395.app108560.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.ixlerel.dev11395.app108560.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev11395.app108560.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev11395.app108560.extra.TIMESTAMP";
    public static final String EXTRA_FILE = "com.ixlerel.dev11395.app108560.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.ixlerel.dev11395.app108560.extra.STATUS";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev11395.app108560.extra.MERGE_AND_DELETE";


    // Optional outside listener; mapStatusListener calls it after the local broadcast, and only
    // when it is non-null.
    private CacheStatusListener statusListener;
    // Turns a delete outcome reported by the map into either a DELETED broadcast or an ERROR
    // broadcast whose message is the formatted unable_to_delete_file string containing the path.
    private final AudioCacheMap.CacheDeleteListener mapDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // Created at construction with the default size, before onCreate runs; onCreate builds a new
    // map only if this one is null or the EMPTY sentinel, and onDestroy sets it to null.
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    // Every status change stamps lastUpdateTime, which makes needsSave true until the next
    // successful save, then broadcasts the change and forwards it to statusListener.
    private final CacheStatusListener mapStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    // URIs whose download was requested or reported as running; a set, so repeated adds of one URI
    // collapse, and it is set back to null once it empties.
    private Set<String> pendingDownloads;

    // Name of the cache file the active map belongs to; an empty value means no file has been
    // chosen yet, which setCurrentFile treats as the starting case that merges the existing map.
    private String currentFileName = "";
    // Name of the file a save is running for; startSaver refuses a second save of the same name,
    // and the saver receiver clears it on SAVED, CANCELLED or ERROR.
    private String savingFileName;
    // Name of the file a load is running for; startLoader refuses a second load of the same name,
    // and the loader receiver clears it when that load ends.
    private String loadingFileName;
    // A load waiting for the running save to finish; each saver outcome starts it through
    // startLoader and then clears it.
    private String queuedFileName = "";

    // Built once and reused, so progress updates change the same builder whose notification is
    // already shown in the foreground.
    private NotificationCompat.Builder notificationBuilder;
    // Number of started downloads that still hold the foreground notification; each finish, cancel
    // or error event for a pending or current-file download lowers it, clamped at zero.
    private int activeDownloads;

    // Each receiver field is non-null exactly while it is registered with localBroadcastManager;
    // onCreate registers and onDestroy unregisters.
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Timestamp updated when the cache saver reports the cache as saved
     */
    private long lastSaveTime;

    /**
     * Timestamp updated when an item status changes or a cache is loaded
     */
    private long lastUpdateTime;

    // Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;

    // Static, so it outlives any one service instance; created lazily as a ConcurrentHashMap by
    // registerCacheMap.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Size argument given to every AudioCacheMap this class creates.
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver below is registered with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id "audio_cache" must match the one
        // getNotificationBuilder uses, or download notifications will not show there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);

            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so download notifications stay quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY sentinel so that the listener below is never
        // attached to the sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        // Without this, status changes in the map would reach neither lastUpdateTime nor the
        // broadcasts.
        cacheMap.statusListener = mapStatusListener;

        // Listens for the five FileDownloader outcomes that FileDownloaderReceiver handles.
        if (downloaderReceiver == null) {
            // downloaded, downloading, progress, cancelled or error
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listens for the saver's three outcomes; savingFileName is set to empty to mark that no
        // save is running.
        if (saverReceiver == null) {
            // saved, cancelled or error
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Listens for the loader's four outcomes; loadingFileName is set to empty to mark that no
        // load is running.
        if (loaderReceiver == null) {
            // loaded, file not found, cancelled or error
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Listens for the updater's outcomes for downloads that belong to a cache file other than
        // the current one.
        if (updaterReceiver == null) {
            // saved, cancelled or error
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when new clients bind after all clients
        // have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // do nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing file name falls back to currentFileName; if both are empty,
            // startSaver later returns without starting anything.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With onlyIfChanged, the save runs only if a status change came after the last save;
            // for example lastUpdateTime 5000 and lastSaveTime 4000 saves, while 4000 and 5000
            // skips.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || needsSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Uses the same fallback to currentFileName as the save branch; startLoader ignores an
            // empty name or a name that is already loading.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // do nothing
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing boolean extras default to false, and the autoplay PendingIntent may be null.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // deleteCache returns false for an unknown or not-downloaded URI, which this path
            // ignores.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    // Every call raises the count and posts the notification under the same id, so only one
    // foreground notification shows no matter how many downloads run.
    private void showDownloadNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered at this point, so this instance will not see the
        // saver's outcome broadcast.
        saveIfChanged();

        // The map may still sit in the static registry, so its listeners are cleared to stop it
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Saves cache only if there was change
     */
    private void saveIfChanged() {
        // Saves under currentFileName; if no file has been chosen yet, startSaver returns without
        // saving.
        if (needsSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        // Unlike saveIfChanged, this saves without checking needsSave.
        startSaver(fileName, cacheMap);
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        // Does nothing for an empty name, a null map, or a name already being saved; a save for
        // another name can start while one is running.
        if (fileName == null || fileName.length() == 0 || map == null
                || fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver starts, so it can be fetched
        // by that name through getCacheMap.
        registerCacheMap(fileName, map);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Set before the start, so a repeated request for the same file is dropped until the saver
        // reports back.
        savingFileName = fileName;
        // On Android O and later a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    @SuppressWarnings("WeakerAccess")
    void startLoader(String fileName) {
        // Loads only a non-empty name that is not already loading; a queued load for the same name
        // is cleared so the saver receiver does not start it a second time.
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // An empty or null name is ignored, and a null map removes the entry for that name instead
        // of storing it.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null when the name is empty, nothing is registered yet, or the name has no
        // entry.
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0
                && cacheMaps != null) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    @SuppressWarnings("unused")
    public final void mergeCacheFile(String fileName) {
        // Skips files that markNotFound flagged under the "notfound_" preference key and the
        // current file itself; otherwise it asks the loader for the file with the merge flag, so
        // its LOADED result goes to mergeLoaded and FILE_NOT_FOUND gets recorded.
        if (fileName.length() > 0) {
            boolean atStart = true;
            if (atStart && fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    atStart = !prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (atStart && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    @SuppressWarnings("unused")
    private void switchCache(String fileName, boolean atStart) {
        // If no map is registered for the name, it starts with a fresh empty map, registers it,
        // and asks the loader for the file; if one is registered, it reattaches this service's
        // listeners and adopts it.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            AudioCacheMap cacheMapL = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            cacheMap = cacheMapL;
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // When atStart is set, the items in the outgoing map are passed to the found map's
            // merge, so entries gathered before a file was chosen carry over.
            if (atStart && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        // currentFileName changes only after the map switch; later receivers compare incoming file
        // names against it.
        currentFileName = fileName;
    }

    public final void setCurrentFile(String fileName) {
        // An empty name is ignored and the current name returns at once; an outgoing named map is
        // registered and saved before the switch.
        if (fileName.length() > 0) {
            boolean atStart = false;
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    // No file chosen yet, so the map collected so far is merged into the target.
                    // For example, three items added before any file was chosen, then
                    // setCurrentFile("a") with "a" registered, passes those three items to that
                    // map's merge.
                    atStart = true;
                }
            }
            switchCache(fileName, atStart);
        }
    }

    private boolean needsSave() {
        // Strictly greater, so a change stamped in the same millisecond as the last save does not
        // count as unsaved.
        return (lastUpdateTime > lastSaveTime);
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // False for a null URI or when nothing is pending.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    @SuppressWarnings("unused")
    public final boolean download(String fromUri, boolean autoplay) {
        // Never forces a fresh download and passes no autoplay callback.
        return startDownload(fromUri, false, autoplay, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built with the application context on the "audio_cache" channel; ongoing, with
        // alert-once so progress updates do not alert again.
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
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

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already pending returns true without sending a second request.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, an item the map marks downloaded is reported as already
            // cached, provided its file still exists; if the file is gone, the method goes on to
            // download it again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(fromUri, filePath);
                    return true;
                }
            }
            // Nothing is queued and false is returned unless
            // ConnectivityCheck.isExternalStorageAvailable reports true; false is also returned
            // for a null map or an empty URI.
            if (ConnectivityCheck.isExternalStorageAvailable()) {
                String notificationText = "";
                Notification notification = getNotificationBuilder()
                        .setContentText(notificationText)
                        .build();
                // The service enters the foreground before the downloader starts, and
                // activeDownloads counts this download.
                showDownloadNotification(notification);

                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Makes sure the cache directory exists; the mkdirs result is ignored because it
                // is also false when the directory already exists.
                String cacheDirectory = cacheMap.getCacheDirectory();
                File dir = new File(cacheDirectory);
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();

                // Records a temp path for the item before the downloader starts.
                String tempPath = cacheMap.createTempPath(fromUri);
                cacheMap.setTempPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                intent.putExtra("com.ixlerel.dev11395.app108560.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Carries the current cache file name, so the outcome broadcasts can be matched
                // back to the cache file the download was started for.
                intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                // The downloader always receives overwrite as false, whatever the caller passed.
                intent.putExtra(EXTRA_OVERWRITE, false);

                // Tells the downloader to reject HTML responses.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");

                intent.putStringArrayListExtra("com.ixlerel.dev11395.app108560.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);

                // Added after the start, so a later call with the same URI returns early through
                // isPending.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fromUri) {
        // Only queued or downloading items are cancelled; the downloader's CANCELLED broadcast
        // later updates status and the counters.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.ixlerel.dev11395.app108560.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    public final boolean deleteCache(final String key) {
        // Returns false for a null map, empty key, unavailable storage, or an item not marked
        // downloaded; otherwise returns true, even when the path is empty and nothing is done.
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!ConnectivityCheck.isExternalStorageAvailable()) {
                return false;
            }
            if (!cacheMap.isDownloaded(key)) {
                return false;
            }
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // Captures the current map, so the callback updates the map that was active at
                    // the call even if cacheMap is swapped before the delete finishes.
                    final AudioCacheMap map = cacheMap;
                    // Deletes the file asynchronously through FileDeleteTask; on success it clears
                    // the downloaded flag, resets the item to READY and broadcasts; on failure it
                    // broadcasts an error message.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(
                                        R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so only the flags are reset and no broadcast is
                    // sent.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /*
     * Key value pair map operations
     */

    public final String getCacheDirectory() {
        // Each accessor falls back to a neutral value when there is no map, for example after
        // onDestroy: empty string, CacheItem.empty(), false, -1, or NONE.
        return (cacheMap != null ? cacheMap.getCacheDirectory() : "");
    }

    public final CacheItem getCacheItem(String fromUri) {
        return (cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty());
    }

    public final boolean containsItem(String fromUri) {
        return (cacheMap != null ? cacheMap.contains(fromUri) : false);
    }

    public final boolean isEntryPresent(String fromUri) {
        return (cacheMap != null ? cacheMap.isDownloaded(fromUri) : false);
    }

    public final void setItemFlag(String fromUri, boolean isPresentInCache) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, isPresentInCache);
        }
    }

    @Override
    public final int getItemPosition(String fromUri) {
        // Returns -1 when no map exists.
        return (cacheMap != null ? cacheMap.getPosition(fromUri) : -1);
    }

    public final void setItemPosition(String fromUri, int playlistPosition) {
        if (cacheMap != null) {
            cacheMap.setPosition(fromUri, playlistPosition);
        }
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String fromUri) {
        return (cacheMap != null ? cacheMap.getStatus(fromUri) : CacheItem.CacheState.NONE);
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    // Sets status together with the playlist position in a single map call.
    public final void setItemStatusAt(String fromUri, int playlistPosition, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, playlistPosition, status);
        }
    }

    public final String getItemFilePath(String fromUri) {
        return (cacheMap != null ? cacheMap.getFilePath(fromUri) : "");
    }

    public final String getItemTempPath(String fromUri) {
        return (cacheMap != null ? cacheMap.getTempPath(fromUri) : "");
    }

    /*
     * Broadcasts
     */

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Tells listeners that a file is now at toPath; it is sent both for current-file downloads
        // and for those finished by the updater.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        // Sent instead of starting a download when the item's file is already on disk.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name so a receiver can restore it with valueOf; status
        // must be non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty file name, so a listener cannot tell which item failed.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * file downloader broadcast receiver
     */

    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // atStart is true when the download was started for the current cache file; events for
            // other files are still handled when the current map contains the URI.
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.AUDIO_CACHE_FILENAME");
            boolean atStart = fileName != null && fileName.equals(currentFileName);
            // Marks the item DOWNLOADING and adds it to pending, which also tracks downloads this
            // instance did not start itself.
            if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (atStart || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // On completion, marks the item downloaded, fires the autoplay PendingIntent if one
            // was requested (ignoring one that was cancelled), clears it from pending and
            // broadcasts.
            if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (atStart || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Only downloads for the current file or pending ones lower the count; for
                        // example two started downloads give 2, the first completion leaves 1 and
                        // the foreground, the second reaches 0, saves if changed, and removes the
                        // notification.
                        boolean forDownloadNotif = false;
                        if (atStart || isPending(fromUri)) {
                            forDownloadNotif = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (forDownloadNotif) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is sent to AudioCacheUpdater
                    // with all original extras plus the file name, key and path, so that file's
                    // saved data can record it; this runs even when the current map also holds the
                    // URI.
                    if (!atStart) {
                        // the download belongs to another cache file, let the updater record it there
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Rewrites the foreground notification under the same id with the file's last path
            // segment and a byte progress bar; progress and total are narrowed to int for
            // setProgress.
            if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (atStart || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    String notificationText = "";
                    if (filePath != null) {
                        notificationText = getFileName(filePath);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(notificationText)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancel marks the item CANCELLED and releases its share of the foreground count the
            // same way a completion does.
            if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (atStart || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean forDownloadNotif = false;
                    if (atStart || isPending(fromUri)) {
                        forDownloadNotif = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (forDownloadNotif) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR; a downloader message is forwarded without a file name, and
            // otherwise the generic error broadcast is sent.
            if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (atStart || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean forDownloadNotif = false;
                    if (atStart || isPending(fromUri)) {
                        forDownloadNotif = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (forDownloadNotif) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
     * cache saver broadcast receiver
     */

    @SuppressWarnings("all")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Acts only on the file this service is saving; saving stamps lastSaveTime so
            // needsSave is false until the next status change, and then any queued load is
            // started.
            if ("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /*
     * cache loader broadcast receiver
     */

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A merge load goes to mergeLoaded; a normal load is adopted only if it is for the
            // current file, which switchCache then takes over with atStart set.
            if ("com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeLoaded(fileName)) {
                            // Counts as a change, so the merged map will be saved.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);

                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Cleared only in the current-file branch; a LOADED event for any other
                        // file leaves loadingFileName set.
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the outcome for the file being loaded is reported, and it frees
                // loadingFileName.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // A merge source that does not exist is flagged so mergeCacheFile does not request
                // it again; a normal missing file is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private static void markNotFound(Context context, String fileName) {
        // Writes the same "notfound_" key that mergeCacheFile reads; apply writes asynchronously;
        // an empty name is ignored.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + fileName, true);
                    e.apply();
                }
            }
        }
    }

    private boolean mergeLoaded(String fileName) {
        // Works only for a file other than the current one that has a registered map; otherwise it
        // returns false and the LOADED event is dropped.
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCacheMap(fileName);
            if (map != null) {
                if (map != null) {
                    // The loaded map takes over as current: it gets this service's listeners,
                    // receives the current map through merge, and is registered under
                    // currentFileName, so the current name now refers to the merged map.
                    map.deleteListener = mapDeleteListener;
                    map.statusListener = mapStatusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    registerCacheMap(currentFileName, cacheMap);
                }

                // The source file lives in the app's private files directory; it is deleted
                // asynchronously, flagged as not found, and dropped from the registry so it will
                // not be merged again.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new MergeDeleteCallback(this, path))
                            .execute(path);
                }
                markNotFound(this, fileName);

                if (fileName != null && fileName.length() > 0
                        && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static String getFileName(String path) {
        // Returns the last path segment; for example "/a/b/song.mp3" gives "song.mp3". A backslash
        // is tried only when the path has no slash, and a path with no separator comes back
        // unchanged.
        if (path == null) {
            return "";
        }
        int idx = path.lastIndexOf('/');
        if (idx < 0) {
            idx = path.lastIndexOf('\\');
        }
        if (idx >= 0) {
            path = path.substring(idx + 1);
        }
        return path;
    }

    static void requestSave(Context context, AudioCacheService service) {
        // Saves directly through a live instance; otherwise sends a start command with
        // only-if-changed and no file name, so the running service's currentFileName is used.
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /*
     * Cache updater receiver
     */

    @SuppressWarnings({"WeakerAccess", "unused"})
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Completes the bookkeeping for a download handed to the updater: fires the autoplay
            // PendingIntent if requested, clears the item from pending, and broadcasts that it is
            // downloaded.
            if ("com.ixlerel.dev11395.app108560.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    boolean forDownloadNotif = false;
                    // Only a pending URI lowers activeDownloads here; unlike the downloader
                    // receiver there is no current-file test.
                    if (isPending(fromUri)) {
                        forDownloadNotif = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (forDownloadNotif) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only releases the item's pending entry and its
                // share of the foreground count; no status broadcast is sent.
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean forDownloadNotif = false;
                    if (isPending(fromUri)) {
                        forDownloadNotif = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (forDownloadNotif) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean forDownloadNotif = false;
                    if (isPending(fromUri)) {
                        forDownloadNotif = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (forDownloadNotif) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
