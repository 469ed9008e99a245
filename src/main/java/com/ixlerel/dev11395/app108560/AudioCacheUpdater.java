/*
 * Marks one entry of a cache file as downloaded and records its local path, working in a
 * background IntentService, and reports SAVED, CANCELLED or ERROR through local broadcasts.
 * onStartCommand runs on the main thread: on API 26 and later it promotes the service to
 * foreground, and on a cancel action it cancels the current file operation. Every intent is then
 * queued for onHandleIntent on the worker thread. There the map is read from the file, the entry
 * is updated, and the map is written back. Each file step gets its own CancelHandle, stored in a
 * volatile field so the main thread can cancel it.
 */
package com.ixlerel.dev11395.app108560;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Shares its channel id and notification id with AudioCacheSaver, so both services use one
     * channel and one notification slot.
     */
    private static String channelId = "audio_cache";

    /**
     * Written on the worker thread and read on the main thread, hence volatile; it is cleared
     * after a read finishes and after a write that was not cancelled.
     */
    private volatile CancelHandle cancelHandle;

    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;

    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (cancelHandle != null) {
            cancelHandle.cancel();
            cancelHandle = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            // Unlike in AudioCacheSaver, the cancel intent is not consumed here: it falls through
            // to super, is queued, and in onHandleIntent it only leads to the foreground cleanup.
            if (action != null && action.equals("com.ixlerel.dev11395.app108560.AudioCacheUpdater.action.CANCEL")) {
                if (cancelHandle != null) {
                    cancelHandle.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The labeled block lets every outcome leave with break process and still reach the
        // foreground cleanup that follows it.
        process: {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.ixlerel.dev11395.app108560.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    final String filename = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.AUDIO_CACHE_FILENAME");
                    // Each missing or empty extra ends in a single ERROR broadcast; for example,
                    // filename "cache" and key "k" with path "" pass the first two checks and end
                    // in broadcastError in the path branch.
                    if (filename != null && filename.length() > 0) {
                        final String key = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.KEY");
                        if (key != null && key.length() > 0) {
                            final String path = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.PATH");
                            if (path != null && path.length() > 0) {
                                // A fresh map is filled from the file on each request, so the
                                // update builds on the contents last written to that file.
                                final AudioCacheMap cacheMap = new AudioCacheMap();
                                final CancelHandle readHandle = new CancelTracker();
                                cancelHandle = readHandle;
                                // FileNotFoundException is caught before IOException, its
                                // superclass, so a missing file leaves the map empty and the
                                // update continues, while any other read failure ends in ERROR.
                                try {
                                    cacheMap.readFromFile(this, filename, readHandle);
                                    // Cancellation is detected by asking the handle after
                                    // readFromFile returns.
                                    if (!readHandle.isCancelled()) {
                                        cancelHandle = null;
                                    } else {
                                        broadcastCancelled(intent);
                                        cancelHandle = null;
                                        break process;
                                    }
                                } catch (FileNotFoundException e) {
                                    // a missing cache file is not an error
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                    cancelHandle = null;
                                    break process;
                                }
                                // These run after a successful read and also after a missing file,
                                // in which case the map started empty.
                                cacheMap.setPath(key, path);
                                cacheMap.setAvailable(key, true);
                                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                                // write the updated map back to the cache file
                                if (filename != null && filename.length() > 0) {
                                    final CancelHandle writeHandle = new CancelTracker();
                                    // Replacing the read handle lets a cancel request now stop the
                                    // write.
                                    cancelHandle = writeHandle;
                                    try {
                                        cacheMap.writeToFile(this, filename, writeHandle);
                                        if (writeHandle.isCancelled()) {
                                            broadcastCancelled(intent);
                                            break process;
                                        } else {
                                            cancelHandle = null;
                                        }
                                        final Intent bintent = new Intent();
                                        bintent.setAction("com.ixlerel.dev11395.app108560.AudioCacheUpdater.broadcast.SAVED");
                                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // SAVED carries the request's extras so receivers can
                                        // match the filename, key and path they asked for.
                                        if (intent != null) {
                                            bintent.putExtras(intent.getExtras());
                                        }
                                        broadcastManager.sendBroadcast(bintent);
                                        break process;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Reached when writeToFile threw an IOException; success and
                                // cancellation both break out before this line.
                                broadcastError(intent);
                            } else {
                                broadcastError(intent);
                            }
                        } else {
                            broadcastError(intent);
                        }
                    } else {
                        broadcastError(intent);
                    }
                } else if ("com.ixlerel.dev11395.app108560.AudioCacheUpdater.action.CANCEL".equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
        // Runs after every queued intent, including a cancel request, so the notification posted
        // in onStartCommand is removed once this intent is handled.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Sends CANCELLED with the request's extras copied, so receivers can identify which update was
     * stopped.
     */
    private void broadcastCancelled(final Intent intent) {
        final Intent bintent = new Intent();
        bintent.setAction("com.ixlerel.dev11395.app108560.AudioCacheUpdater.broadcast.CANCELLED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bintent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * Sends ERROR with the same copied extras; used for invalid extras and for read or write
     * failures.
     */
    private void broadcastError(final Intent intent) {
        final Intent bintent = new Intent();
        bintent.setAction("com.ixlerel.dev11395.app108560.AudioCacheUpdater.broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bintent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bintent);
    }
}
