package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * The tracks of one podcast screen, with the current track and the repeat and shuffle modes the
 * player follows. The screen builds it from its resource arrays (PlaylistBuilder), the playlist
 * manager turns feed entries into episodes (Expander) and keeps it in a file (Storage).
 */
public class Playlist {

    /**
     * What the player does at a track's end: stop after the last track, repeat the track, or
     * start again at the first track after the last.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * How the list moves on: by the player's next and previous steps, as the podcast screens ask.
     */
    public enum AdvanceMode {
        MANUAL
    }

    /**
     * Why next() is asked: the user skipped (MANUAL) or a track finished playing (END_OF_TRACK).
     * Only a track's end repeats the same track under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        END_OF_TRACK
    }

    /**
     * Type of a resource entry that is an RSS feed, which the Expander turns into its episodes.
     */
    static final String TYPE_FEED = "rss";
    /**
     * Type of a resource entry that is a live stream; any other type is a file.
     */
    static final String TYPE_LIVE = "live";

    /**
     * The name of the screen that owns the list, so lists from one screen are the same list
     * whatever their contents.
     */
    public final String id;
    public String title = "";
    public String author = "";
    public String imageUrl = "";
    public String summary = "";
    public String link = "";
    /**
     * Folder in the app's assets that asset tracks are relative to.
     */
    public String assetFolder = "";
    /**
     * The screen that shows this list; the player's notification opens it.
     */
    public String className = "";
    /**
     * A part of the class name of every screen that may show this list (the detail screen's).
     */
    public String classNameFragment = "";
    /**
     * The player's state while it plays this list, kept here for the list's rows and menus.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    private final Random random = new Random();

    /**
     * Content keys worked out by contentEquals since the last prepareComparison.
     */
    private static final Map<Playlist, String> contentKeys = new WeakHashMap<>();

    Playlist(final String id, final List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int size() {
        return items.size();
    }

    /**
     * True when both lists belong to the same screen (same id), even if one was expanded or
     * reloaded since.
     */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * Forgets the content keys of earlier comparisons: lists change between comparisons, so a
     * caller clears them before comparing.
     */
    public static void prepareComparison() {
        synchronized (contentKeys) {
            contentKeys.clear();
        }
    }

    /**
     * True when the other object is a playlist with the same id, title and tracks in the same
     * order.
     */
    public boolean contentEquals(final Object other) {
        return other instanceof Playlist && contentKey(this).equals(contentKey((Playlist) other));
    }

    private static String contentKey(final Playlist playlist) {
        synchronized (contentKeys) {
            String key = contentKeys.get(playlist);
            if (key == null) {
                final StringBuilder builder = new StringBuilder(playlist.id).append('\n')
                        .append(playlist.title);
                for (AudioItem item : playlist.items) {
                    builder.append('\n').append(item.uri).append('\t').append(item.title);
                }
                key = builder.toString();
                contentKeys.put(playlist, key);
            }
            return key;
        }
    }

    /**
     * Index of the first track with this URI, or -1.
     */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of this very item object, or -1; a copy of it is found with indexOfUri.
     */
    public int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets the current track; -1 clears it and any other index outside the list is ignored.
     */
    public synchronized void setCurrentIndex(final int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(final int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The track at index, or null outside the list.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The URI of the track at index, or null outside the list.
     */
    public String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Makes the track before the current one current and returns its index. Before the first
     * track the list wraps to the last under ALL_TRACKS; otherwise -1 is returned and nothing
     * changes.
     */
    public synchronized int previous() {
        int index = currentIndex - 1;
        if (currentIndex <= 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty() ? items.size() - 1 : -1;
        }
        if (index != -1) {
            currentIndex = index;
        }
        return index;
    }

    /**
     * Makes the next track current and returns its index: the same track at a track's end under
     * ONE_TRACK, a random other track under SHUFFLE, else the following one. After the last track
     * the list wraps to the first under ALL_TRACKS; otherwise -1 is returned and nothing changes.
     */
    public synchronized int next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        int index;
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            if (isValidIndex(currentIndex)) {
                // One draw among the other tracks, so a track never comes twice in a row.
                index = random.nextInt(items.size() - 1);
                if (index >= currentIndex) {
                    index++;
                }
            } else {
                index = random.nextInt(items.size());
            }
        } else {
            index = currentIndex + 1;
            if (index >= items.size()) {
                index = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
            }
        }
        if (index != -1) {
            currentIndex = index;
        }
        return index;
    }

    /**
     * True when the screen's arrays hold a feed entry (type "rss" with a URL), which must be
     * expanded into episodes before the list can play.
     */
    public static boolean isExpandable(final Context context, final int typesResId,
            final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The track a resource entry stands for; an empty description counts as none.
     */
    static AudioItem itemFromResources(final String file, final String title,
            final String description, final String type) {
        return new AudioItem(file, title, description.length() > 0 ? description : null,
                TYPE_LIVE.equals(type) ? AudioItem.StreamType.LIVE : AudioItem.StreamType.FILE);
    }

    /**
     * Builds a screen's list from its parallel resource arrays (files, titles, descriptions,
     * types) and its settings.
     */
    public static class PlaylistBuilder {
        /**
         * Asset folder of the list's packaged tracks.
         */
        public String assetPath = "";
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The screen that shows one track of the list.
         */
        public String detailActivityClassName;

        private final String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is the screen that owns the list: its class names the list.
         */
        public PlaylistBuilder(final Context context) {
            ownerClassName = context.getClass().getName();
        }

        /**
         * Adds one track per entry of the parallel arrays.
         */
        public PlaylistBuilder fromResources(final Context context, final int filesResId,
                final int titlesResId, final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(itemFromResources(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(ownerClassName, items);
            playlist.assetFolder = assetPath != null ? assetPath : "";
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = ownerClassName;
            playlist.classNameFragment = detailActivityClassName != null
                    ? detailActivityClassName : ownerClassName;
            return playlist;
        }
    }

    /**
     * Keeps a playlist in a private file, so a screen can show its episodes again without
     * fetching the feed. Only this class reads what it writes. The state moves from PENDING to
     * RUNNING to DONE or FAILED; the playlist manager sets CANCELLED from another thread.
     */
    public static class Storage {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /**
         * When the file read by load was written (System.currentTimeMillis() at save).
         */
        public volatile long lastSaved;
        private Playlist playlist;

        public Storage() {
        }

        /**
         * A store that saves this playlist.
         */
        public Storage(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Moves to the next state unless the store was cancelled meanwhile.
         */
        private boolean moveTo(final State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads the playlist in the app's private file name. Throws FileNotFoundException when
         * there is no such file and IOException when it can't be read or isn't a saved playlist.
         * A store cancelled before or during the read keeps nothing.
         */
        public void load(final Context context, final String name) throws IOException {
            if (!moveTo(State.RUNNING)) {
                return;
            }
            try {
                final JSONObject record;
                try (InputStream in = context.openFileInput(name)) {
                    record = new JSONObject(readText(in));
                }
                final Playlist loaded = fromJson(record);
                final long savedAt = record.getLong("savedAt");
                if (moveTo(State.DONE)) {
                    playlist = loaded;
                    lastSaved = savedAt;
                }
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Not a saved playlist: " + name, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /**
         * Writes this store's playlist to the app's private file name, replacing it.
         */
        public void save(final Context context, final String name) throws IOException {
            moveTo(State.RUNNING);
            try {
                final JSONObject record = toJson(playlist);
                record.put("savedAt", System.currentTimeMillis());
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(record.toString().getBytes(StandardCharsets.UTF_8));
                }
                lastSaved = record.getLong("savedAt");
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Unable to save playlist: " + name, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load (null before a successful load); the record holds all of it,
         * so the context is not needed.
         */
        public Playlist getPlaylist(final Context context) {
            return playlist;
        }

        private static String readText(final InputStream in) throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject record = new JSONObject();
            record.put("id", playlist.id);
            record.put("title", playlist.title);
            record.put("author", playlist.author);
            record.put("imageUrl", playlist.imageUrl);
            record.put("summary", playlist.summary);
            record.put("link", playlist.link);
            record.put("assetFolder", playlist.assetFolder);
            record.put("className", playlist.className);
            record.put("classNameFragment", playlist.classNameFragment);
            record.put("currentIndex", playlist.getCurrentIndex());
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                // A null value leaves the key out, which reads back as null.
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("date", item.date);
                track.put("duration", item.duration);
                track.put("streamType", item.streamType.name());
                tracks.put(track);
            }
            record.put("items", tracks);
            return record;
        }

        private static Playlist fromJson(final JSONObject record) throws JSONException {
            final JSONArray tracks = record.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(track.getString("uri"),
                        track.getString("title"), optText(track, "description"),
                        AudioItem.StreamType.valueOf(track.getString("streamType")));
                item.artist = optText(track, "artist");
                item.album = optText(track, "album");
                item.date = optText(track, "date");
                item.duration = track.getInt("duration");
                items.add(item);
            }
            final Playlist playlist = new Playlist(record.getString("id"), items);
            playlist.title = record.getString("title");
            playlist.author = record.getString("author");
            playlist.imageUrl = record.getString("imageUrl");
            playlist.summary = record.getString("summary");
            playlist.link = record.getString("link");
            playlist.assetFolder = record.getString("assetFolder");
            playlist.className = record.getString("className");
            playlist.classNameFragment = record.getString("classNameFragment");
            playlist.setCurrentIndex(record.getInt("currentIndex"));
            return playlist;
        }

        private static String optText(final JSONObject object, final String key)
                throws JSONException {
            return object.isNull(key) ? null : object.getString(key);
        }
    }

    /**
     * Turns a screen's resource entries into a playable list: a feed entry (type "rss") becomes
     * the feed's episodes, fetched over HTTP and read as RSS 2.0; any other entry stays one track.
     * The channel's title, author, image, summary and link replace the ones given when the feed
     * has them. cancel may come from another thread and ends a running fetch.
     */
    public static class Expander {
        static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        public String author;
        public String imageUrl;
        public String summary;
        public String link;

        private final String id;
        private final String title;
        private String[] urls = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private volatile Storage.State state = Storage.State.PENDING;
        private volatile HttpURLConnection connection;

        /**
         * The id and title of the list being expanded; the result keeps the id.
         */
        public Expander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The entries to expand, as parallel arrays like the screen's resources.
         */
        public Expander addTracks(final String[] urls, final String[] titles,
                final String[] descriptions, final String[] types) {
            this.urls = urls;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == Storage.State.PENDING;
        }

        public boolean isRunning() {
            return state == Storage.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == Storage.State.CANCELLED;
        }

        /**
         * Marks the expansion cancelled and closes a fetch in progress, so build returns null.
         */
        public void cancel() {
            synchronized (this) {
                state = Storage.State.CANCELLED;
            }
            final HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        private synchronized boolean moveTo(final Storage.State next) {
            if (state == Storage.State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Fetches and reads the feeds and returns the expanded list, or null when a feed can't
         * be fetched or read or the expansion was cancelled.
         */
        public Playlist build() {
            if (!moveTo(Storage.State.RUNNING)) {
                return null;
            }
            final Channel channel = new Channel();
            final List<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; i < urls.length; i++) {
                    if (TYPE_FEED.equals(types[i])) {
                        fetchFeed(urls[i], channel, items);
                    } else {
                        items.add(itemFromResources(urls[i], titles[i], descriptions[i], types[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                moveTo(Storage.State.FAILED);
                return null;
            }
            final Playlist playlist = new Playlist(id, items);
            playlist.title = pick(channel.title, title);
            playlist.author = pick(channel.author, author);
            playlist.imageUrl = pick(channel.imageUrl, imageUrl);
            playlist.summary = pick(channel.summary, summary);
            playlist.link = pick(channel.link, link);
            // The id is the owning screen's class name, which names the screen to open.
            playlist.className = playlist.id;
            playlist.classNameFragment = playlist.id.substring(playlist.id.lastIndexOf('.') + 1);
            return moveTo(Storage.State.DONE) ? playlist : null;
        }

        private static String pick(final String fromFeed, final String given) {
            if (fromFeed != null && fromFeed.length() > 0) {
                return fromFeed;
            }
            return given != null ? given : "";
        }

        private void fetchFeed(final String url, final Channel channel, final List<AudioItem> items)
                throws IOException, XmlPullParserException {
            final HttpURLConnection conn = FileHttpClient.openConnection(url, null, null,
                    CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS);
            connection = conn;
            try {
                conn.connect();
                // A cancel that came before the connection was open could not close it.
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                final int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = conn.getInputStream()) {
                    final XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(in, null);
                    readFeed(parser, channel, items);
                }
            } catch (RuntimeException e) {
                // A connection closed by cancel from another thread may fail in any way.
                if (!isCancelled()) {
                    throw e;
                }
                throw new IOException("Cancelled", e);
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 document: the channel's own elements (children of channel) and each
         * item with an enclosure URL; items without one have nothing to play and are left out.
         */
        private static void readFeed(final XmlPullParser parser, final Channel channel,
                final List<AudioItem> items) throws IOException, XmlPullParserException {
            boolean hasChannel = false;
            final List<AudioItem> episodes = new ArrayList<>();
            String itemTitle = null;
            String itemDescription = null;
            String itemUrl = null;
            String itemDate = null;
            String itemAuthor = null;
            int itemDuration = 0;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                final String name = parser.getName();
                final boolean plain = "".equals(parser.getNamespace());
                final boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                if (event == XmlPullParser.START_TAG) {
                    if (plain && "channel".equals(name)) {
                        hasChannel = true;
                    } else if (plain && "item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        itemUrl = null;
                        itemDate = null;
                        itemAuthor = null;
                        itemDuration = 0;
                    } else if (inItem) {
                        if (plain && "title".equals(name)) {
                            itemTitle = parser.nextText().trim();
                        } else if (plain && "description".equals(name)) {
                            itemDescription = parser.nextText().trim();
                        } else if (plain && "enclosure".equals(name)) {
                            itemUrl = parser.getAttributeValue(null, "url");
                        } else if (plain && "pubDate".equals(name)) {
                            itemDate = parser.nextText().trim();
                        } else if (itunes && "author".equals(name)) {
                            itemAuthor = parser.nextText().trim();
                        } else if (itunes && "duration".equals(name)) {
                            itemDuration = parseDuration(parser.nextText());
                        }
                    } else if (hasChannel && parser.getDepth() == 3) {
                        // Depth 3 is rss > channel > element, so an image's own title is not the
                        // channel's.
                        if (plain && "title".equals(name)) {
                            channel.title = first(channel.title, parser.nextText());
                        } else if (plain && "link".equals(name)) {
                            channel.link = first(channel.link, parser.nextText());
                        } else if (itunes && "author".equals(name)) {
                            channel.author = first(channel.author, parser.nextText());
                        } else if (itunes && "summary".equals(name)) {
                            channel.summary = first(channel.summary, parser.nextText());
                        } else if (itunes && "image".equals(name)) {
                            channel.imageUrl = first(channel.imageUrl,
                                    parser.getAttributeValue(null, "href"));
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && plain && "item".equals(name)) {
                    inItem = false;
                    if (itemUrl != null && itemUrl.length() > 0) {
                        final AudioItem episode = new AudioItem(itemUrl, itemTitle,
                                itemDescription, AudioItem.StreamType.FILE);
                        episode.artist = itemAuthor;
                        episode.date = itemDate;
                        episode.duration = itemDuration;
                        episodes.add(episode);
                    }
                }
            }
            if (!hasChannel) {
                throw new XmlPullParserException("Not an RSS feed: no channel");
            }
            // The channel's author and title may come after its items, so they are filled in
            // once the whole feed is read.
            for (AudioItem episode : episodes) {
                if (episode.artist == null) {
                    episode.artist = channel.author;
                }
                episode.album = channel.title;
            }
            items.addAll(episodes);
        }

        private static String first(final String current, final String value) {
            return current != null || value == null ? current : value.trim();
        }

        /**
         * Seconds in an itunes:duration: "125", "3:10" or "00:01:05"; 0 when unreadable.
         */
        static int parseDuration(final String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * The feed's channel elements while the feed is read.
         */
        private static final class Channel {
            String title;
            String author;
            String imageUrl;
            String summary;
            String link;
        }
    }
}
