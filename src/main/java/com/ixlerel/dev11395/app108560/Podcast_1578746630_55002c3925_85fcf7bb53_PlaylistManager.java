/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one queued
 * intent at a time, while a cancel request is handled at once on the main thread in
 * onStartCommand. The static currentPlaylist is the shared hand-off. A load or expand that
 * succeeds replaces it, and expand and save read it, so a load or setCurrentPlaylist must come
 * first. Every step writes its status both to a volatile field and to SharedPreferences, so other
 * components can poll it through the static getStatus helpers. Results go out as local broadcasts,
 * and error broadcasts carry the status name.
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

public class Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager";
	private static final String PACKAGE_NAME = "com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev11395.app108560.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * The loader is replaced by each load and also by each save, which is why onDestroy checks for
	 * SAVING before touching it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * This is static, so it outlives any one service instance and other classes can read it
	 * without a running service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * It is volatile because onDestroy and onStartCommand run on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * It is set on the main thread and never reset, so any later load or expand handled by this
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;

    public Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager() {
		super("Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager");    
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must exist before the first intent reaches
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is not flagged cancelled. The
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent runs intents one after another. A cancel
		// queued behind a long load would only arrive after that load finished. The intent is
		// still queued by super, but no branch in onHandleIntent matches it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default is 24 hours (86,400,000 ms). createLoadIntent sends
				// 0, which turns off the staleness check.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null filename is left out of the error broadcast, while an empty one is
				// included.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeInMillis);

					// return if the service has been canceled (destroyed) while loading the playlist
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Without cancellation, a null result means the status is STALE, NOT_FOUND
						// or ERROR_LOADING. Receivers tell these apart by the status extra.
						if (playlist != null) {
							notifyPlaylistLoaded(filename, playlist);
						}
						else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(localIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String playlistIdError = null, fileError = null;
				boolean errored = false, saveAfterExpanding = false;
				if (playlist != null) {
					// The id is captured for error broadcasts. When no playlist is in memory, the
					// error goes out with no id.
					playlistIdError = playlist.id;
				}
				else {	// no playlist in memory
					errored = true;
				}
				if (!errored) {
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileError = intent.getStringExtra(Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns off the save. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileError) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// The cancel flag is checked before the resource arrays are read and the build
					// starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// The expander can be cancelled while building, by onDestroy or by a cancel
					// intent. Its result is then discarded even if it is non-null.
					final boolean expanderIsCanceled = expander != null && expander.isCancelled();
					if (expanderIsCanceled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					if (expandedPlaylist != null) {
						// Status is set before broadcasting so receivers that call getStatus see
						// EXPANDED. AudioService gets the expanded playlist, which also becomes
						// currentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						notifyPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							// savePlaylist moves the status on through SAVING to SAVED or
							// ERROR_SAVING, overwriting EXPANDED.
							savePlaylist(expandedPlaylist, fileError);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdError);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdError);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends as ERROR_SAVING plus an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the file age is measured from when the
				// request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {	// not cancelled or errored
					final long fileAge = now - loader.lastModified;	// playlist file's age
					// Example: with maxAge 86,400,000 and a file last modified 90,000,000 ms ago,
					// the playlist is stale. A timestamp in the future (negative age) also counts
					// as stale. A maxAge of 0 or less never is.
					final boolean stale = maxAge > 0 && (fileAge < 0 || fileAge > maxAge);
					if (!stale) {
						// Only a fresh playlist is built and handed to AudioService. A stale one
						// leaves the result null.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with one wrapping the playlist to save, which
			// onDestroy relies on while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				notifyPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit() writes synchronously, so a receiver that calls getStatus after a broadcast sees
		// the value set before it.
		editor.commit();
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// If nothing has been stored yet, the result is UNKNOWN. Otherwise the stored string is a
		// name() written by putStatus.
		if (prefs == null || !prefs.contains(KEY_STATUS)) return playlistStatus;
		playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	private Playlist expandPlaylist(Playlist existingPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist playlist = null;

		if (existingPlaylist == null) {
			return null;
		}

		final Resources r = getResources();
		if (r == null) return null;

		// Only the id, title, creator, info, annotation and image of the existing playlist carry
		// over. Tracks come solely from the four resource arrays.
		expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
		if (expander != null) {
			// A resource id of 0, which is what a missing extra gives, makes getStringArray throw
			// Resources.NotFoundException, and nothing here catches it.
			String[] files = r.getStringArray(filesResId);
			String[] titles = r.getStringArray(titlesResId);
			String[] descriptions = r.getStringArray(descriptionsResId);
			String[] trackTypes = r.getStringArray(trackTypesResId);
			expander.creator = existingPlaylist.creator;
			expander.info = existingPlaylist.info;
			expander.annotation = existingPlaylist.annotation;
			expander.image = existingPlaylist.image;
			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		}

		return playlist;
	}

	/**
	 * These helpers read the persisted status, so they report the last status any instance wrote,
	 * even with the service stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(
		Context context,
		String playlistFilename
	) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.class);
		intent.putExtra(Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void notifyPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets
			// the new playlist.
			currentPlaylist = playlist;
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(localIntent);
		}
	}

	private void notifyPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(localIntent);
		}
	}

	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included. The file and id extras are added only when they are
		// non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);				
	}

	/**
	 * Every action and broadcast action string in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
