/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome to in-process receivers as a local broadcast carrying the filename, playlist id or
 * status name. A load reads a Storage file and rejects it if it is too old; a good load becomes
 * the static current playlist and is handed to AudioService. An expand builds a new playlist from
 * that current one plus four resource string arrays and can then save it, while a save writes the
 * current playlist to a file. Every step goes through setStatus, which keeps the status both in a
 * field and in private shared preferences so static helpers can read it from any ContextWrapper. A
 * cancel request is caught in onStartCommand, marks the live Storage or Expander cancelled and
 * stops the service.
 */
package com.ixlerel.dev11395.app108560;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use ACTION_PREFIX while extras use the shorter EXTRA_PREFIX, so
     * senders and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev11395.app108560.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under the key STATUS;
     * storeStatus and getStatus must both use it.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String STATUS = "STATUS";

    /**
     * Set in onCreate, and every broadcast helper depends on it, so no broadcast can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread. Each load or save replaces
     * fileStore and each expand replaces expander, so a cancel only reaches the most recent one.
     */
    private volatile Playlist.Storage fileStore;
    private volatile Playlist.Expander expander;
    /**
     * Set by ACTION_CANCEL; it is checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; sendErrorBroadcast and the not-loaded
     * broadcast copy its name into EXTRA_STATUS, so setStatus must run before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all instances and by package callers through the accessors below; a successful
     * load or expand replaces it, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Method for storing the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.currentPlaylist = playlist;
    }

    public Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left to finish when the service is destroyed; only a pending
        // or running load is marked cancelled, while a pending or running expander is always
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here so that it also reaches a request that is still running
        // in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set on the main thread as soon as the cancel arrives, before it is
                // queued, so the request already running on the worker sees it at its next check.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Returning the superclass result queues every intent, a cancel included, for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; when it is null, the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the load result: a playlist that was read is dropped
                    // and reported as CANCELLED_LOADING. AudioService may already have received it
                    // inside loadPlaylist, but currentPlaylist is left unchanged.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (result != null) {
                            if (result != null) {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the loaded broadcast
                                // goes out, so a receiver calling getCurrentPlaylist sees the new
                                // one.
                                currentPlaylist = result;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and a store
                            // reporting failure leaves the status at LOADING; the status travels
                            // as EXTRA_STATUS so receivers can tell these cases apart.
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean shouldSave = false;
                // Expansion works from a snapshot of the static playlist, and a null one ends with
                // ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    // Kept so that error broadcasts name the playlist that was being expanded, not
                    // the rebuilt one.
                    final String oldPlaylistId = playlist.id;
                    // Each resource ID defaults to 0, so callers must supply all four;
                    // getStringArray throws Resources.NotFoundException for an ID that names no
                    // array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag; savePlaylist checks the filename
                    // again and reports ERROR_SAVING for a null or empty one.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false)) {
                        shouldSave = true;
                    }
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The Expander is stored in the field before tracks are added, so
                                // a cancel that arrives meanwhile can reach it.
                                expander = new Playlist.Expander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] urls = resources.getStringArray(filesResId);
                                    final String[] titles = resources
                                            .getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(
                                            descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(
                                            trackTypesResId);
                                    // Author, image, summary and link are copied from the old
                                    // playlist so the rebuilt one keeps them; the id and title go
                                    // through the constructor.
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.summary = playlist.summary;
                                    expander.link = playlist.link;
                                    newPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Each outcome is reported once: an early cancel was already sent, a cancelled
                    // expander is reported here, and otherwise a null result counts as an error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above, before any expander was made.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    } else {
                        if (newPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, oldPlaylistId);
                        } else {
                            // On success the status becomes EXPANDED, AudioService receives the
                            // playlist, currentPlaylist is replaced and
                            // BROADCAST_PLAYLIST_EXPANDED is sent; only then does the optional
                            // save run, so its saved or error broadcast follows the expanded one.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                final Intent resultIntent =
                                        new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            if (shouldSave) {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; a null one yields
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded Playlist, or null if it is missing, stale or could not be read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        fileStore = new Playlist.Storage();
        if (fileStore != null) {
            try {
                // The time is read before loading, so a slow read does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    boolean isStale = false;
                    long diffMillis = now - fileStore.lastSaved;
                    // For example, with maxAgeMillis 86400000 and a file saved 90000000 ms before
                    // now, diffMillis is over the limit and the playlist is STALE. A lastSaved
                    // later than now also counts as stale, and a maxAgeMillis of 0 or less turns
                    // the check off, as createLoadIntent does.
                    if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
                        isStale = true;
                    }
                    // A stale file returns null without taking the playlist out of the store, so
                    // neither AudioService nor currentPlaylist sees it.
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Bad input is reported without creating a Storage, so any earlier fileStore stays in
        // place.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.Storage(playlist);
            if (fileStore != null) {
                // Only an IOException from save counts as a failure; SAVED and the saved broadcast
                // follow any save that returns normally.
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored value stay equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // reads the new value.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the last status written by any instance and returns UNKNOWN when none has been stored;
     * code outside the service uses it to learn whether work is in progress.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                result = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * For example, a stored LOADING gives true here, but false from isExpanding and
     * isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit load intent for this service with a max age of 0, which turns off the
     * staleness check so any saved file loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.ACTION_LOAD, null, context,
                Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.class);
        result.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_FILENAME,
                filename);
        result.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return result;
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by every failure path: EXTRA_STATUS comes from the current field, and the filename
     * and playlist id are added only when non-null, so receivers must handle their absence.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
