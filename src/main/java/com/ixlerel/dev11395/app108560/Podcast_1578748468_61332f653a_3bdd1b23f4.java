/*
 * Runs a podcast episode list screen: a RecyclerView is filled through PodcastListAdapter from a
 * Playlist, and that playlist is handed to a bound AudioService for playback while a bound
 * AudioCacheService tracks downloads, cache state and saved positions. The playlist is built
 * straight from resource arrays, or, when expandable, loaded and expanded by the PlaylistManager
 * service, whose results return as local broadcasts. onStart binds both services and registers
 * four receivers; onStop saves, cancels the cache status task, unbinds and unregisters, so service
 * references are reliable only between those calls. Menu, context menu and button actions become
 * service intents, cache calls, track info dialogs or ringtone requests behind permission checks.
 */
package com.ixlerel.dev11395.app108560;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("unused")
public class Podcast_1578748468_61332f653a_3bdd1b23f4
        extends AndromoActivity
        implements View.OnClickListener,
        PodcastListAdapter.ItemClickListener,
        PodcastListAdapter.ItemContextListener {
    /**
     * Shared by every instance because it is static; isParentReachable passes this activity and
     * the "material" key to it, so the up-navigation answer comes from the checker and not from
     * any state kept in this class.
     */
    private static AndromoActivity.ParentReachabilityChecker reachability = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Stays -1 until onCreate asks ActivityNavigation for this screen's index; that index is later
     * used to fetch the activity title for the share text when a track gives no description of its
     * own.
     */
    int appVariantIndex = -1;

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    /**
     * Download entries are added to the context menu only when this is true.
     */
    private static boolean showDownloadOptions = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1578748468_61332f653a_3bdd1b23f4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lowercases "Podcast" and appends "_event", so the result is "podcast_event"; it is
     * recomputed on each call and nothing is stored.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the permission request codes 1 to 3, which requestTrackPermission passes to
     * requestPermissions.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean configurationRetained;
    /**
     * With pendingTrackIndex, remembers a ringtone request across permission and settings dialogs:
     * type 1 is ringtone, 2 notification and 3 alarm, and -1 in either field means nothing is
     * pending. The dialogs, the permission result and onActivityResult reset both to -1 once the
     * request is done or refused.
     */
    private int pendingTrackType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the "AutoPlayTrack" extra on first creation only; whichever of the service
     * connection or refreshList first has both a playlist and a service consumes it and sets it
     * back to -1. It takes precedence over startPlaybackPending.
     */
    private int autoPlayIndex = -1;
    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * When true and no autoPlayIndex is waiting, track 0 is played as soon as both the service and
     * the playlist are present; onCreate resets it to false.
     */
    boolean startPlaybackPending;
    /**
     * Holds the async task fetching info for the progress dialog; it is cancelled when that dialog
     * is cancelled and in onDestroy, and cleared once its result is shown.
     */
    TrackInfoTask infoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track type and file arrays describe a playlist the PlaylistManager must
     * expand; it is kept across instance state and decides whether onRestart and onStop reload or
     * save through the manager.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private CacheSnapshot cacheListener;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one such task is referenced; startCacheStatusTask cancels the old one before
     * starting a new one, and onStop cancels it and clears the field.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioServiceBinding is set as soon as bindService is called and audioServiceBound once the
     * connection arrives; onStop unbinds when either is set and clears both, so a later onStart
     * binds again. The cache service uses the same pair of flags below.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Holds the refresh action only while the menu offers it; when it is null,
     * startRefreshAnimation records the request in progressPending instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending means a refresh animation was asked for before the menu item existed, and
     * onCreateOptionsMenu starts it once the item is found; refreshPending decides whether the
     * refresh action appears at all. Both are saved in instance state.
     */
    private boolean progressPending;
    private boolean refreshPending;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Updated from the toolbar swatch callback, which skips the value -1.
     */
    private int toolbarColor;
    private TextView trackTitleView;
    /**
     * Created once by setRepeatMode and reused, so a new repeat message replaces the text of the
     * shown toast instead of queuing another toast.
     */
    private Toast toast = null;
    private int flagsMask = -536870913;
    private int flagsMaskCopy = -536870913;
    /**
     * When true the share action is pinned to the toolbar with its own icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * The body is empty and the superclass method is not called, so nothing runs here when the
     * user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Receives the audio service once bound and decides how this screen's playlist and the
     * service's playlist relate, then starts any playback that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's reference field; the result of get() is checked
            // together with the playlist before any use below.
            audioService = (AudioService)((WeakBinder)binder).reference.get();
            audioServiceBound = true;
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service with no tracks takes this playlist; a service playing the
                // same playlist keeps its own instance, which this screen then adopts; a service
                // on a different playlist is left as it is and keeps playing its own list.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else
                if(playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's instance means the current index and playback state
                    // shown in the list are the ones the service is using, and the adapter is
                    // switched to that same instance.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Restarted now because the cache status task marks the service's current item as
                // playing, streaming or paused, which needs the service.
                startCacheStatusTask();
                // An explicit auto-play index wins over the generic start request, and both are
                // consumed here. Example: launched with AutoPlayTrack 3, this plays track 3, sets
                // autoPlayIndex to -1 and startPlaybackPending to false.
                if(autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                } else
                if(startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The menu is rebuilt so onPrepareOptionsMenu can show or hide the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            audioServiceBound = false;
        }

    };
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Receives the cache service, points it at the shared cache file plus this screen's own file,
     * and gives it to the list adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((WeakBinder)binder).reference.get();
            audioCacheBound = true;
            // The shared "audio_cache.dat" is made current and this screen's cache file is merged
            // into it; onStart repeats the same pair when the service is already bound, and LOADED
            // broadcasts for either name trigger a refresh.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1578748468_61332f653a_3bdd1b23f4_cache.dat");
            // The audio service is marked active again only when it is playing this same playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);
            // The adapter reads cache state for its rows from this service, so it is attached here
            // and detached on disconnect and in onStop.
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setCache(audioCacheService);
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The adapter loses the cache so its rows stop reading from a service that is gone.
            cacheListener = null;
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setCache(null);
        }

    };

    /**
     * Turns the cache service's broadcasts into list redraws and toasts; it is registered in
     * onStart and unregistered in onStop, so nothing arrives while the screen is stopped.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change for any item redraws the whole list, since the broadcast is handled
            // without finding which row changed.
            if("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUri);
            } else
            if("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast appears only when the deleted uri belongs to this playlist,
                // so deletions made for other playlists stay silent here.
                String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1)
                    Toast.makeText(Podcast_1578748468_61332f653a_3bdd1b23f4.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            } else
            if("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only the two cache files this screen uses count; after one loads, the status
                // task reconciles stored flags with the files and the list is redrawn.
                String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1578748468_61332f653a_3bdd1b23f4_cache.dat")))
                {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else
            if(!"com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action) && "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action))
            {
                // Errors from the cache service show its message in a long toast when the message
                // is non-empty; a CANCELLED broadcast leads to no action.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast_1578748468_61332f653a_3bdd1b23f4.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Updates playback views from the audio service; the isPlayingThisPlaylist check at the top
     * drops every broadcast while the service has a different playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            // A state change redraws all rows so their play, pause and stop indicators match the
            // service.
            if("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates reach the views only while a seek bar is present; onStop sets
                // seekBar to null, which ends them.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(ByteSizeFormatter.formatDurationMillis(position));
                }
            } else
            if(!"com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action))
            {
                // The service's error text goes to the track title view through setStatusText,
                // which also keeps it for onSaveInstanceState.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setStatusText(errorMessage);
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR".equals(action);
        }

    }

    /**
     * Handles results of the load and expand requests sent to the PlaylistManager; the new
     * playlist is read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            // The service is updated afterwards only when it has no playlist or already holds this
            // screen's playlist; updateService is computed before the field is replaced, because
            // isSamePlaylist must compare against the old playlist.
            if("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF while shuffle is taken from currentShuffleMode, which at
                // this point still reads the old playlist, so the user's shuffle choice survives
                // the reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order is: sync the service's playlist so it keeps its current track,
                    // show the new list, hand the playlist to the manager for saving, then give it
                    // to the service when updateService allows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after loading gives the manager the playlist with the repeat
                    // and shuffle modes just applied.
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else
            if("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The load request produced no playlist, so one is built by expanding the resource
                // arrays instead.
                expandPlaylist();
            } else
            if("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, but without a save here, because expandPlaylist already
                // asked the manager to save after expanding.
                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh animation stops whether or not an expanded playlist was returned.
                stopRefreshAnimation();
            } else
            if(!"com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant and valueOf throws
                // IllegalArgumentException for any other name; among the handled statuses,
                // ERROR_EXPANDING is the one that changes anything, by stopping the refresh
                // animation.
                String statusName = intent.getStringExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    // Hands the given playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if(audioService != null && newPlaylist != null)
        {
            // With no service playlist there is nothing to keep, so the code goes straight to
            // setPlaylist below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepareComparison();
                // The service playlist is compared with the current field, not with newPlaylist;
                // when those contents match, the index search is skipped and only the playback
                // state is copied.
                if(!servicePlaylist.contentEquals(playlist))
                {
                    // A different playlist in the service returns early, so the service keeps
                    // playing that other list and is not given this one.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service playlist's current index is trusted only when its item is the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist, first as an item, then by uri, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // Example: the service's current index is -1 but its current item exists;
                    // indexOfItem finds it at 7 in the expanded list, so the new playlist's
                    // current index becomes 7. An invalid index leaves the new playlist's index
                    // untouched.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied so that context menus built from playlist.playbackState reflect what the
                // service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or after syncing; the service gets the new
            // playlist together with player type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Created with the activity on the main thread and used to post dialog work from async task
     * callbacks back to it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run toggles the current time view between visible and invisible and flips blinkVisible,
     * so consecutive runs alternate; with no time view found yet, a run does nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * The trackInfo fields hold the contents of the track info dialog; onSaveInstanceState stores
     * them and onCreate restores them, so a recreated dialog shows the same text at the same
     * description scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for the progress dialog; it is parcelled into instance
     * state, and its presence in onCreate shortens the playlist's maximum age to 0.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * Compared against a live item's uri by isDifferentFromLastHtml: when they are equal, the
     * stats fetch is skipped and the dialog is filled with empty stats.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private String statusText;
    /**
     * Context menu groups 1, 2 and 3 start the ringtone, notification and alarm flows only while
     * the matching flag is true, and share entries act only while shareEnabled is true.
     */
    private boolean group1Enabled = false;
    private boolean group2Enabled = false;
    private boolean group3Enabled = false;
    private boolean shareEnabled = true;
    /**
     * Reads the service position into the seek bar and time text, then reposts itself after 1000
     * ms while the service is playing; it stops once playback stops or the service or seek bar is
     * gone. A position of -1 sets the seek bar to -1 and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(ByteSizeFormatter.formatDurationMillis(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
        
    };

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play extra on first
     * creation, and then either builds the playlist directly or asks the PlaylistManager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoPending = false;
        setToolbarTitle(R.string.Podcast_1578748468_61332f653a_3bdd1b23f4_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The variant index is looked up once per instance.
		if(appVariantIndex == -1)
			appVariantIndex = ActivityNavigation.getActivityIndex(this);
        // Keys here must match onSaveInstanceState exactly, including "LastBad7Html" and
        // "GettingTrackInfo".
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was running when the activity was
            // destroyed.
            if(pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the track title view immediately.
            if(statusText != null)
                setStatusText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Extras are read only on first creation, so recreation after rotation does not auto-play
        // again.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist once it finishes.
        if(!Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_types, R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_files);
            if(playlistExpandable)
            {
                // Setting refreshPending makes onCreateOptionsMenu offer the refresh action.
                refreshPending = true;
                // Saved playlists are accepted up to 24 hours old, or with a maximum age of 0 while
                // track info is shown or being fetched.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // Example: normally DAY_IN_MILLIS, which is 86,400,000 ms, is sent with the load
                // request.
                if(showingTrackInfo || trackInfoPending)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else
            {
                // A non-expandable playlist is built in place from the four resource arrays with
                // the same settings expandPlaylist uses, and shown at once without a round trip
                // through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Podcast_1578748468_61332f653a_3bdd1b23f4/podcast_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_files, R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_titles, R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_descriptions, R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_types);
                resourceBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else
        {
            // On a fresh start both flags come from the resource arrays; after recreation the
            // restored values stand.
            if(savedInstanceState == null)
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_types, R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_files);
            // An expansion still running gets its refresh animation back; until the menu exists
            // this only sets progressPending.
            if(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is stored only when a default display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Binds the audio and cache services unless already bound or binding, and registers the four
     * local receivers unless they already exist.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlaybackMode(this);
        if(!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            // The START action carries player type 2, the same value this class writes to
            // audioService.playerType elsewhere; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // An already bound cache service is pointed at the shared file again and this screen's
        // file is merged again, as in the connection callback.
        if(audioCacheBound || audioCacheBinding) {
            if(audioCacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1578748468_61332f653a_3bdd1b23f4_cache.dat");
            }
        } else {
            audioCacheBinding = true;
            // The cache service is started as well as bound, so under Android's service rules it
            // keeps running after onStop unbinds it, until it is stopped.
            Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process arrive; the null checks stop double registration, and onStop sets each back to
        // null.
        if(audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is resynced after a restart: status EXPANDED triggers a new
        // expansion, SAVED a load with a one-day maximum age, and any other status leaves things
        // as they are.
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if(status == PlaylistStatus.SAVED)
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause and restored by refreshList.
        super.onPause();
        saveListPosition();
        configurationRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // A save is sent only when the manager is neither saving nor expanding, so requests do not
        // overlap; an expansion started by this screen saves its own result.
        if(playlistExpandable && !Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The cache status task checks isCancelled before each item, so cancelling stops its loop
        // early.
        if(cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding also happens while a bind is still pending, because bindService registered the
        // connection before any callback; both flags are cleared so onStart binds afresh.
        if(audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter drops its cache reference before the service field is cleared below.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if(adapter != null)
            adapter.setCache(null);
        // The cache is asked to save before the binding is released.
        AudioCacheService.requestSave(this, audioCacheService);
        if(audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the title view makes setStatusText look it up again; dropping the seek bar
        // stops the progress runnable and position broadcasts from touching views.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled with interruption allowed, and the pending item and service
        // reference are cleared before the superclass runs.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept for a configuration change; onPause resets the
        // flag.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, and onCreate treats its presence as a
        // fetch that was in progress.
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist from builder settings only, without the resource arrays, makes it the
     * manager's current playlist, and passes the four array ids, the file name and
     * save-after-expanding in the intent; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Podcast_1578748468_61332f653a_3bdd1b23f4/podcast_playlist_4";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4_Episode";
        Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_files);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_titles);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_descriptions);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_types);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578748468_61332f653a_3bdd1b23f4_playlist.json");
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation is stopped by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status, or in
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context listener, or
     * else points the existing adapter at the current playlist and cache, then restores the scroll
     * position and handles any waiting auto-play.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1578748468_61332f653a_3bdd1b23f4));
        } else
        {
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, a stopped service plays the requested track, a
                // paused service does so only when paused on another playlist, and a playing
                // service is not interrupted. Example: paused on this same playlist, nothing
                // starts.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayIndex);
                // The index is consumed even when the service state prevented playback.
                autoPlayIndex = -1;
            } else {
                if(startPlaybackPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrack(0);
                } else {
                    // With nothing waiting to play there is no flag to reset.
                    return;
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Negative positions are ignored; the manager's current playlist is set so the episode screen
     * reads this same playlist, and the launch runs through the interstitial action.
     */
    @Override
    public final void openEpisode(int position) {
        if(position < 0)
            return;
        Intent intent = new Intent(this, Podcast_1578748468_61332f653a_3bdd1b23f4_Episode.class);
        // An open episode screen is reused instead of stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * The playlist's index is set before the null checks, so the list shows the selection even
     * with no service; playback needs an adapter item and a service.
     */
    private void playTrack(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = adapter.getItem(index);
        if(item == null || audioService == null) return;
        
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", index);
        if(audioCacheService != null)
        {
            // A saved position of 0 or more from the cache is sent as SEEK_TO, so an episode
            // resumes where it stopped; after a rewind that saved position is 0.
            int savedPosition = audioCacheService.getItemPosition(item.uri);
            if(savedPosition >= 0)
                intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", savedPosition);
        }
        startService(intent);
        // The title view is dropped so the next setStatusText looks it up again.
        trackTitleView = null;
        // When the service is not bound yet, the same play intent is used to bind so playback and
        // the connection both proceed.
        if(!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" in the
     * shared preferences file named here with a synchronous commit, and shows the message if one
     * is given; the menu items pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev11395.app108560.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0 && message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The shown playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if(playlist != null)
            shuffleMode = playlist.shuffleMode;
        else
        if(audioService != null)
            shuffleMode = audioService.getShuffleMode();
        else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Scrolls to the stored "listIndex", with position 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is completely visible, plus the
     * playlist's playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share action is pinned when allowed, and the refresh action is kept only while
     * refreshPending is set; a refresh animation requested before the menu existed starts here
     * because the item is now available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this same playlist and that
        // playlist has a current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if(gotoItem != null)
            if(playlist == null || audioService == null)
            {
                gotoItem.setVisible(false);
            } else
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(samePlaylist && currentIndex != -1);
            }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        
        // Opens the episode screen for the playing track directly, without the interstitial that
        // openEpisode uses; any other case shows a no-current-track toast.
        case R.id.goto_current_track:
            if(playlist == null || audioService == null) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            if(samePlaylist && currentIndex != -1) {
                Intent intent = new Intent(this, Podcast_1578748468_61332f653a_3bdd1b23f4_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);
                Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;

        // The list position is saved before a new expansion replaces the playlist.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat items report unhandled when there is no playlist, letting the superclass see
        // the selection.
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        // With an active service the text is the listening-to string around the now-playing text,
        // followed by the current item's uri; otherwise the playlist's current item is described;
        // when both yield nothing the activity title is used.
        case R.id.share: {
            String shareText = "";
            if(audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();
                // Now-playing text equal to the no-track string counts as no text, so only the uri
                // is shared.
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, new Object[] {
                        nowPlaying
                    });
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null) {
                    if(shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            String text = shareText.length() == 0
                    ? getString(R.string.listening_to, new Object[] {
                        ActivityNavigation.getActivityTitle(this, appVariantIndex)
                    }) : shareText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;
        }

        // Both shuffle items return false, so the selection goes on to the superclass.
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // The superclass sees the item only when no case here handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service exists and holds this same playlist, whatever its playback state; the
     * receivers and the previous and next buttons use it to decide whether to go through the
     * service.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing;
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            playing = true;
        else
            playing = false;
        return playing;
    }
    
    /**
     * The group id of each entry encodes the action and the item id carries the list position,
     * which onContextItemSelected reads back: 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
     */
    @Override
    public final void buildItemContextMenu(ContextMenu menu, int position) {
        if(playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if(item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null)
        {
            boolean isCurrent;
            // Remote items not yet in the cache get download and stream choices; local or cached
            // items go to the else branch for play and delete choices.
            if(item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isEntryPresent(item.uri))
            {
                if(showDownloadOptions)
                {
                    boolean canDownload;
                    CacheItem.CacheState cacheState;
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; download-and-play is also hidden while it is streaming.
                    if(audioCacheService != null
                            && (cacheState = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.QUEUED
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING)
                        canDownload = true;
                    else
                        canDownload = false;
                    if(canDownload) {
                        if(audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                if(audioCacheService != null && audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                boolean canStream;
                CacheItem.CacheState cacheState;
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                if(audioCacheService != null
                        && (cacheState = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.STREAMING
                        && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED
                        && cacheState != CacheItem.CacheState.PLAYING)
                    canStream = true;
                else
                    canStream = false;
                if(canStream)
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                // The row is current when the service holds this playlist and the position is the
                // playlist's current index.
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if(isCurrent && audioService.isPlaying())
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                // Stop and rewind appear for the current track while playing or paused, rewind
                // only past position 0; any other row gets rewind when the cache holds a saved
                // position above 0.
                if(isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    if(audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                } else if(audioCacheService.getItemPosition(item.uri) > 0) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else
            {
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // The state comes from playlist.playbackState, which syncServicePlaylist copies
                // from the service, rather than from a call to the service.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered for every row except the current one while it is playing.
                if(!isCurrent || state != AudioService.PlaybackState.Playing)
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                if(isCurrent) {
                    if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    if(state != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    if(audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                } else if(audioCacheService.getItemPosition(item.uri) > 0) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // Delete appears once the cache has an entry for the uri.
                if(item != null && audioCacheService.isEntryPresent(item.uri))
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
        // Share is added whether or not the cache service is bound.
        if(shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
    
    @SuppressWarnings("deprecation")
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position; -1 goes to the superclass. Group 6 stores the item and
        // shows progress dialog 3, whose preparation starts the info fetch.
        int position = item.getItemId();
        if(position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if(groupId == 6) {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId) {
        // Groups 1 to 3 first need write-settings access; with it the storage permission flow
        // starts, without it the settings dialog is shown and onActivityResult continues
        // afterwards.
        case 1:
            if(group1Enabled) {
                if(canWriteSettings())
                    requestTrackPermission(1, position);
                else
                    requestWriteSettingsForTrack(1, position);
            }
            break;
        case 2:
            if(group2Enabled) {
                if(canWriteSettings())
                    requestTrackPermission(2, position);
                else
                    requestWriteSettingsForTrack(2, position);
            }
            break;
        case 3:
            if(group3Enabled) {
                if(canWriteSettings())
                    requestTrackPermission(3, position);
                else
                    requestWriteSettingsForTrack(3, position);
            }
            break;
        case 4:
            if(shareEnabled) {
                Intent intent = null;
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        String description = describeTrack(audioItem);
                        String text = description;
                        // An empty description falls back to the listening-to string built from
                        // the activity title.
                        if(description.length() == 0)
                            text = getString(R.string.listening_to, new Object[] {
                                ActivityNavigation.getActivityTitle(this, appVariantIndex)
                            });
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 11:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Download-and-play is limited to remote items that are not live streams.
                if(audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                    // A fresh request code per PendingIntent keeps it from matching an earlier one
                    // with an equal intent, which Android would otherwise treat as the same
                    // PendingIntent.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                    if(playIntent != null) {
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            // Without a bound cache service the download is requested by intent,
                            // carrying the same uri, autoplay flag and play PendingIntent.
                            Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                    if(audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false);
                    } else {
                        Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            if(playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
        case 14:
        case 15:
            // Stream and play both go through playTrack, which passes any saved cache position to
            // the service.
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the position is the service's current track in this
            // playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18:
            if(audioService != null && playlist != null) {
                boolean restarted = false;
                // For the playing track the service seeks to 0 and the cache position is reset;
                // for any other track only the cache position is reset, so the next playTrack
                // sends SEEK_TO 0.
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                    restarted = true;
                } else if(audioCacheService != null) {
                    audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                    restarted = true;
                }
                if(restarted) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    if(audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wraps the play intent for the cache service to fire when a download finishes, with flags 0.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * The PLAY intent carries the track index, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix and a non-empty title, plus a PendingIntent that loads
     * this screen's saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
        if(playlist != null)
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty())
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.TITLE", title);
        Intent loadIntent = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.createLoadIntent(context, "Podcast_1578748468_61332f653a_3bdd1b23f4_playlist.json");
        intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * The ringtone type doubles as the permission request code, so onRequestPermissionsResult can
     * map codes 1 to 3 back to ringtone, notification and alarm.
     */
    private void requestTrackPermission(int type, int index)
    {
        pendingTrackType = type;
        pendingTrackIndex = index;
        // Without the grant, the pending type and index stay set until the dialog or the
        // permission result clears them.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, the confirm dialog explains the request first and
            // its positive button asks for the permission with the pending type as the code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
            	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingTrackType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast_1578748468_61332f653a_3bdd1b23f4.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingTrackType);
                            break;

                        default:
                            pendingTrackType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }

					}, new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialogInterface) {
	                        pendingTrackType = -1;
	                        pendingTrackIndex = -1;
	                    }

					});
                return;
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
                return;
            }
        }
        
        // Reached only when storage permission is granted; the request is carried out at once and
        // the pending values are then cleared.
        switch(type) {
        case 1:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingTrackType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by which; cancelling the
     * dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Requests 1 to 3 set the ringtone for the pending index when the first result is granted;
     * other codes go to the superclass, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingTrackType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * The positive button opens the system write-settings screen for this package under
     * REQUEST_CODE_WRITE_SETTINGS; the negative button and cancel clear the pending request.
     */
    private void requestWriteSettingsForTrack(int type, int index)
    {
        pendingTrackType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingTrackType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ixlerel.dev11395.app108560"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;

                default:
                    pendingTrackType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }

        }
        , new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }

        }
);
    }

    /**
     * Before Android M, the write-settings runtime check does not exist, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Called from the stats listener; the dialog work is posted to the main thread handler, where
     * the progress dialog is removed, the info is filled and dialog 2 is shown with its scroll
     * reset to 0.
     */
    void loadTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        infoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            Runnable runnable = new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }

            };
            handler.post(runnable);
        }
    }

    /**
     * Non-empty stats, compared by identity with ListenerStats.empty(), add the current song and a
     * stats text; otherwise only the item title is used and the stats text is empty, so
     * onPrepareDialog hides that section. Artist, album and year are cleared.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats)
    {
        if(stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(stats.getCurrentSong().length() > 0)
            {
                // Example: title "Morning Show" and current song "Song A" give "Morning Show", two
                // line separators, then "Song A".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getCurrentSong();
            } else
            {
                trackInfoTitle = item.title;
            }
            // The stats text has five lines: online or offline from status being non-zero, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = (new StringBuilder()).append(getString(stats.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(stats.peakListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(stats.maxListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(stats.bitrate)
            })).toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null uri counts as not different.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; dialog 3 is the progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id)
        {
        default:
            dialog = super.onCreateDialog(id);
            break;

        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }

            }
).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }

            }
).create();
            break;

        case 3:
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) creates a new one and its preparation starts a new fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if(infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }

            });
            break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: dialog 2 gets its fields filled, and dialog 3
     * starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        final ScrollView scrollView;
        switch(id)
        {
        case 2:
            // Fields are filled only while showingTrackInfo is set and the view exists; an empty
            // title shows the no-title string.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    // Each section's heading, line and text are VISIBLE together when there is a
                    // value, otherwise GONE, so empty fields leave no gap.
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text is laid
                        // out, restoring trackInfoScrollY.
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable()
                   			{

               				@Override
               				public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                            }
                            );
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case 3:
            // Live items get listener stats unless their uri matches lastBadHtml; other items get
            // file metadata, from the asset when isAsset is true and from the uri otherwise. With
            // no item, the dialog is removed.
            final AudioItem item = pendingTrackItem;
            if(item != null)
                if(item.streamType.isLive())
                {
                    if(isDifferentFromLastHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        CacheCheckTask.Listener listener = new CacheCheckTask.Listener() {

                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                loadTrackInfo(item, stats);
                            }

                        };
                        // The task is kept in infoTask so cancelling the dialog or onDestroy can
                        // cancel it.
                        CacheCheckTask cacheCheck = new CacheCheckTask(listener);
                        infoTask = cacheCheck;
                        cacheCheck.execute(new String[] {
                            item.uri
                        });
                    } else
                    {
                        loadTrackInfo(item, ListenerStats.empty());
                    }
                } else
                {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onMetadataLoaded(String title, String album, String artist, String year) {
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                    };
                    if(item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            String path = item.uri;
                            String assetFolder = playlist.assetFolder;
                            // The asset folder prefixes the uri when set. Example: folder
                            // "podcast" and uri "ep1.mp3" open "podcast/ep1.mp3".
                            if(assetFolder != null && !"".equals(assetFolder))
                                path = assetFolder + "/" + path;
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened, the dialog still appears with the
                            // item's own title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                            {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }

                                });
                            }
                        }
                    } else
                    {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] {
                            item.uri
                        });
                    }
                }
            else
            if(handler != null)
            {
                // Removal is posted so it happens after this preparation returns.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
            }
            break;

        default:
            return;
        }
        return;
    }

    /**
     * On return from the write-settings screen, a pending request continues into the storage
     * permission step if access was granted; otherwise it is dropped.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingTrackType != -1 && pendingTrackIndex != -1)
                    requestTrackPermission(pendingTrackType, pendingTrackIndex);
            } else
            {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean present;
        // A missing TelephonyManager counts as telephony present.
        if(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            present = true;
        else
            present = false;
        return present;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and telephony
     * for the phone ringtone type; any failure shows a toast and stops. SetRingtoneService then
     * receives the item, the asset folder and the type.
     */
    private void setAsRingtone(int index, int type)
    {
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                ringtoneTypeLabel(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if(playlist.isValidIndex(index))
            item = playlist.getItem(index);
        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.streamType.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                ringtoneTypeLabel(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the phone ringtone needs telephony; notification and alarm sounds are still
        // allowed on devices without it.
        if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
     * setAsRingtone is called here only with those three.
     */
    private String ringtoneTypeLabel(int type)
    {
        String label;
        switch(type)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());

        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        }
        return label;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the title, then artist, album and formatted date in parentheses separated by ", ",
     * then the uri, wrapped in the listening-to string. Example: title "Ep 5" with artist "Host"
     * and no album or date gives "Ep 5 (Host)" plus a space and the uri.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            // With no title the uri alone is used; with neither, the listening-to string is built
            // around an empty text.
            if(title == null || title.length() <= 0)
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = item.uri;
            } else
            {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasDate;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(date != null && date.length() > 0)
                    hasDate = true;
                else
                    hasDate = false;
                // Dates are parsed by DateParser and formatted with the date shown and
                // abbreviated.
                if(hasArtist || hasAlbum || hasDate)
                {
                    text = text + " (";
                    if(hasArtist)
                    {
                        text = text + artist;
                        if(hasAlbum)
                            text = text + ", " + album;
                        if(hasDate)
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else
                    if(hasAlbum)
                    {
                        text = text + album;
                        if(hasDate)
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else
                    if(hasDate)
                        text = text + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    text = text + ")";
                }
                if(text.length() > 0)
                    text = text + " ";
                text = text + item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        switch(view.getId())
        {
        case R.id.play:
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play sends the playlist's current index, or 0 when there is no playlist.
                int index = 0;
                if(playlist != null)
                    index = playlist.getCurrentIndex();
                intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", index);
                intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;

        case R.id.prev:
            // With the service on this playlist, the service moves the track; otherwise the
            // playlist's own index moves and the list is redrawn without starting playback.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.next:
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
            Playlist.ShuffleMode shuffleMode;
            String message;
            // Toggles between sequential and shuffle based on currentShuffleMode; the playlist
            // gets the new mode when present, and the toast appears either way.
            if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if(playlist != null)
                playlist.shuffleMode = shuffleMode;
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            break;

        case R.id.indicator_repeat:
            // With no playlist the cycle starts from OFF, so the first press selects ONE_TRACK;
            // setRepeatMode still updates the service and preferences.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The repeat cycle is OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's
            // current mode.
            switch(repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
            break;
        }
    }

    /**
     * Before the menu exists the request is remembered in progressPending, and onCreateOptionsMenu
     * starts the animation once the refresh item is found.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh item when it exists and clears any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

	/**
	 * Asks the manager to load this screen's playlist file no older than the given age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.action.LOAD", null, this, Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578748468_61332f653a_3bdd1b23f4_playlist.json");
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * The playlist travels through the manager's static current playlist, set before the intent is
	 * sent, since the intent carries only the file name.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager.action.SAVE", null, this, Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578748468_61332f653a_3bdd1b23f4_playlist.json");
        Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The text is kept even when no title view is found, so onSaveInstanceState can still store
     * it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The time view is looked up once and then reused.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * False without a service or with a null or empty name; otherwise the service's file path for
     * the name is checked on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemFilePath(fileName)).exists();
    }

    /**
     * Restarts the reconciliation of cache state for the shown playlist.
     */
    private void startCacheStatusTask()
    {
        // The earlier task is cancelled, so only the latest runs and onStop can cancel it.
        if(cacheStatusTask != null)
            cacheStatusTask.cancel(true);
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.execute(new Void[0]);
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A color of -1 leaves the stored toolbar color unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1)
            toolbarColor = color;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cached state of every track in line with the stored files and the player.
    final class CacheStatusTask extends AsyncTask {

       /**
        * Reconciles the cache entries of the shown playlist with the files on disk and with the
        * service's playback, returning whether anything changed.
        */
       @Override
       protected final Object doInBackground(Object[] params) {
           boolean changed = false;
           // The playlist is read once so the loop works on one instance even if a broadcast
           // replaces the field meanwhile.
           Playlist shownPlaylist = playlist;
           // Taken once, since onStop may clear the field while this runs.
           final AudioCacheService audioCacheService = Podcast_1578748468_61332f653a_3bdd1b23f4.this.audioCacheService;
           if(shownPlaylist != null && audioCacheService != null) {
               // Both flags follow external storage availability; when it is unavailable,
               // fileExists is false for every checked entry, so stored entries lose their flag,
               // DOWNLOADED ones become NONE and queued downloads are not started.
               boolean checkFiles = ConnectivityCheck.isExternalStorageAvailable();
               boolean queueAll = ConnectivityCheck.isExternalStorageAvailable();
               int count;
               int k;
               if(audioService != null) {
                   // needUpdate is true when the service holds this same playlist.
                   boolean needUpdate = shownPlaylist.isSamePlaylist(audioService.getPlaylist());
                   // When the service plays another playlist, AudioItem.empty() is compared
                   // instead; isCurrentItem is used only together with needUpdate, so that
                   // comparison has no effect.
                   AudioItem currentItem = needUpdate ? audioService.getCurrentItem() : AudioItem.empty();
                   count = shownPlaylist.size();
                   for(k = 0; k < count && !isCancelled(); k++) {
                       AudioItem item = shownPlaylist.getItem(k);
                       if(item != null) {
                           String uri = item.uri;
                           boolean isCurrentItem = item.isSameTrack(currentItem);
                           // A stored entry whose file is missing loses its stored flag; a
                           // DOWNLOADED entry becomes stored when its file exists and NONE when it
                           // does not.
                           if(audioCacheService.containsItem(uri)) 
                           {
                               CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                               if(cacheItem.stored) 
                               {
                                   boolean fileExists = checkFiles && cachedFileExists(cacheItem.fileName);
                                   if(!fileExists) 
                                   {
                                       audioCacheService.setItemFlag(uri, false);
                                       changed = true;
                                   }
                               } else
                               if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
                               {
                                   boolean fileExists = checkFiles && cachedFileExists(cacheItem.fileName);
                                   if(fileExists)
                                       audioCacheService.setItemFlag(uri, true);
                                   else 
                                       audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                   changed = true;
                               }
                               // The state is taken from cacheItem after the updates above. A
                               // queued remote, non-live item starts downloading when storage is
                               // available; a PLAYING or STREAMING mark on any item that is not
                               // the service's current track becomes STOPPED.
                               CacheItem.CacheState cacheState = cacheItem.state;
                               if(queueAll && cacheState == CacheItem.CacheState.QUEUED) {
                                   if(item.isRemote() && !item.streamType.isLive())
                                       audioCacheService.download(item.uri, false);
                               } else
                               if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!needUpdate || !isCurrentItem))
                               {
                                   audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                   changed = true;
                               }
                           }
                           // The current track mirrors the service: playing gives STREAMING or
                           // PLAYING, paused gives PAUSED, and a stopped service leaves the state
                           // as it is.
                           if(needUpdate && isCurrentItem) {
                               if(audioService.isPlaying()) {
                                   if(audioService.isStreaming())
                                       audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                   else
                                       audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                               } else {
                                   if(!audioService.isPaused())
                                       continue;
                                   audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                               }
                               changed = true;
                           }
                       }
                   }
               } else {
                   // Without a service only the file reconciliation runs, and no playback states
                   // are touched.
                   count = shownPlaylist.size();
                   for(k = 0; k < count && !isCancelled(); k++) {
                       AudioItem item = shownPlaylist.getItem(k);
                       if(item != null) {
                           String uri = item.uri;
                           if(audioCacheService.containsItem(uri)) 
                           {
                               CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                               if(cacheItem.stored) 
                               {
                                   boolean fileExists = checkFiles && cachedFileExists(cacheItem.fileName);
                                   if(fileExists)
                                       continue;
                                   audioCacheService.setItemFlag(uri, false);
                               } else
                               {
                                   if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                       continue;
                                   boolean fileExists = checkFiles && cachedFileExists(cacheItem.fileName);
                                   if(fileExists)
                                       audioCacheService.setItemFlag(uri, true);
                                   else
                                       audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                               }
                               changed = true;
                           }
                       }
                   }
               }
           }
           // The result tells onPostExecute whether the rows need redrawing.
           return Boolean.valueOf(changed);
       }

       @Override
       protected final void onPostExecute(Object result) {
           Boolean changed = (Boolean)result;
           // The list is redrawn only when the task was not cancelled, something changed and the
           // list view exists.
           if(!isCancelled() && changed.booleanValue() && recyclerView != null) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
                   adapter.notifyDataSetChanged();
           }
       }
       
       /**
        * A cancelled task does nothing further on the main thread.
        */
       @Override
       protected final void onCancelled() {
       }

	}
    
}
