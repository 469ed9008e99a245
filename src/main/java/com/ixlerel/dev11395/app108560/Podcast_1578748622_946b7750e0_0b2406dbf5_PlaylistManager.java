/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by the action of
 * each queued intent. A playlist that loads successfully or is expanded is stored in the static
 * sharedPlaylist, which EXPAND and SAVE read, so EXPAND needs an earlier successful LOAD or a
 * setSharedPlaylist call. Each step writes its PlaylistStatus both to a volatile field and to
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Results
 * go out as intents with the BROADCAST_* actions, handed to broadcaster. CANCEL is acted on in
 * onStartCommand on the main thread, so it can interrupt work that is already running.
 */
package com.ixlerel.dev11395.app108560;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.ixlerel.dev11395.app108560";
    private static final String CLASS = PACKAGE + ".Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager";
    /**
     * The preferences file is named after CLASS, and readStatus opens the same file.
     */
    private static final String PREFS_NAME = CLASS;

    // actions and broadcasts
    public static final String ACTION_PREFIX= CLASS + ".";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // intent keys
    public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";

    /**
     * Preference key under which setStatus stores the status name, read back by readStatus.
     */
    public static final String PERSISTENT_KEY_STATUS = "STATUS";

    private android.support.v4.content.c broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
     * the worker thread assigns and uses it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static and shared by all callers. LOAD and EXPAND replace it before they announce success,
     * and EXPAND and SAVE take their input from it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

	public Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager() {
		super("Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.c.a(this);
    }

    @Override
    public void onDestroy() {
		// While a save is in progress the loader is left untouched, so an interrupted save is
		// never marked cancelled. Any active expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning()))
	            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancel broadcast
        if(intent != null) {
            String action = intent.getAction();
            // IntentService runs queued intents one at a time, so a CANCEL would only reach
            // onHandleIntent after the current job ends. Catching it here sets the flags at once,
            // while a load or expand is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename skips loading and reports ERROR_LOADING.
			if(filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Handle cancel
                if(cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null  && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if(playlist != null) {
                        if(playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes shared before the intent is sent, so receivers
                            // can fetch it with getSharedPlaylist.
                            Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.setSharedPlaylist(playlist);
                            bi.putExtra(EXTRA_FILENAME, filename);
                            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.a(bi);
                        }
                    } else {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set by loadPlaylist.
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.a(bi);
                    }
                }
			} else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getSharedPlaylist();
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // All four ids default to 0, which is not a valid resource id, so callers must supply
            // every one or getStringArray will throw.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            Playlist expanded = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag to be true and a filename that is not empty. A null filename
            // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                Resources res = getResources();
                if(res != null) {
                    // A new expander is created for each EXPAND, taking id and name from the
                    // source playlist and copying its description, artwork, author and category.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if(expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
            }
            // Checked after expand returns, because a CANCEL handled on the main thread can call
            // expander.cancel() while expand is still running.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if(expanded != null) {
                    // Order matters here: the status is set, AudioService is told, the playlist is
                    // shared and announced, and only then is it saved. Saving moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, which also becomes the shared
                    // playlist below.
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null) {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.setSharedPlaylist(expanded);
                        bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.a(bi);
                    }
                    if(saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getSharedPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null shared playlist or an empty filename ends in ERROR_SAVING with an error
            // intent.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and passes the age
     * check. Every other path returns null, with the reason left in status. A cancelled load sets
     * no status here, so status stays LOADING and onHandleIntent detects the cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        Context ctxt = this;
        // Stored in the field so that CANCEL and onDestroy can mark it cancelled while it loads.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
            try {
                // The clock is read before loading, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(ctxt, filename);
                if(!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // Example: maxAgeMillis 86400000 and age 90000000 gives STALE. A negative age,
                    // meaning a timestamp in the future, is also STALE. With maxAgeMillis 0, as in
                    // createLoadIntent, every age is accepted.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(ctxt);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused, so while status is SAVING onDestroy will not cancel this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Only a completed save returns here. Invalid arguments and both exceptions fall
                // through to ERROR_SAVING.
                return;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status is persisted on every change, so readStatus reflects the latest step even
        // from outside this service instance.
        persistStatus(PERSISTENT_KEY_STATUS, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously and returns only once the write has finished.
                e.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PERSISTENT_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PERSISTENT_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check, so a saved file of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(bi);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is included so receivers can tell which step failed and why. The
        // filename and playlist id are added only when they are known.
        bi.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            bi.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.a(bi);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
