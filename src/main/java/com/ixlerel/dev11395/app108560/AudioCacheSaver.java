/*
 * Saves an in-memory audio cache map to a file in a background IntentService and reports the
 * result through local broadcasts. onStartCommand runs on the main thread: on API 26 and later it
 * promotes the service to foreground, and it handles a cancel action itself, while other intents
 * are queued for onHandleIntent on the worker thread. The worker stores its CancelHandle in a
 * shared field so that a cancel intent or onDestroy can stop a write that is still running.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * Same channel id and notification id as AudioCacheUpdater, so both services post to one
     * channel and one notification slot.
     */
    private static String channelId = "audio_cache";

    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile; null until the first save starts.
     */
    private volatile CancelHandle cancelHandle;

    /**
     * Set when startForeground is called, so the completion paths and onDestroy call
     * stopForeground only while the service is in the foreground.
     */
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // Cancelling here lets a write still running on the worker thread see the cancellation
        // when the service is torn down.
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
            // A cancel request is handled here on the main thread because the worker thread is
            // busy with the write it must stop; returning without calling super keeps this intent
            // out of onHandleIntent.
            if (action != null && action.equals("com.ixlerel.dev11395.app108560.AudioCacheSaver.action.CANCEL")) {
                if (cancelHandle != null) {
                    cancelHandle.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Any other intent, including a null one, goes to IntentService, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // A missing map for this filename and a null or empty filename both lead to the ERROR
        // broadcast in the else branch.
        if (cacheMap != null && filename != null && filename.length() > 0) {
            final CancelHandle handle = new CancelTracker();
            // Publishing the handle before the write starts lets a cancel intent on the main
            // thread reach this write.
            cancelHandle = handle;
            try {
                cacheMap.writeToFile(AudioCacheSaver.this, filename, handle);
                // A cancelled write is told apart from a finished one only by asking the handle
                // after writeToFile returns.
                if (handle.isCancelled()) {
                    final Intent bintent = new Intent();
                    bintent.setAction("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.CANCELLED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copying the request's extras, including the filename, lets receivers
                        // tell which save this result belongs to.
                        bintent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(bintent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                } else {
                    final Intent bintent = new Intent();
                    bintent.setAction("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        bintent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(bintent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                final Intent bintent = new Intent();
                bintent.setAction("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.ERROR");
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bintent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(bintent);
                if (isForeground) {
                    stopForeground(true);
                    isForeground = false;
                }
            }
        } else {
            final Intent bintent = new Intent();
            bintent.setAction("com.ixlerel.dev11395.app108560.AudioCacheSaver.broadcast.ERROR");
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                bintent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(bintent);
            if (isForeground) {
                stopForeground(true);
                isForeground = false;
            }
        }
    }
}
