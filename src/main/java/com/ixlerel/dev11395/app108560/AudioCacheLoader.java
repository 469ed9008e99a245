package com.ixlerel.dev11395.app108560;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache file into a new map on the worker thread, registers the map with
 * AudioCacheService under the file's name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * as a broadcast that carries the request's extras (so AudioCacheService can tell a merge load
 * from a normal one).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev11395.app108560.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    /** Set while a read runs, so that onDestroy can stop it. */
    private volatile CancelHandle cancelHandle;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        CancelHandle handle = cancelHandle;
        if (handle != null) {
            handle.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        CancelHandle handle = new CancelTracker();
        cancelHandle = handle;
        try {
            map.readFromFile(this, fileName, handle);
            if (handle.isCancelled()) {
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                // Registered before the broadcast, so the receiver finds the map by name.
                AudioCacheService.registerCacheMap(fileName, map);
                broadcast(BROADCAST_LOADED, intent);
            }
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        } finally {
            cancelHandle = null;
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
