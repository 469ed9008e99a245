package com.ixlerel.dev11395.app108560;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode, a live stream or a packaged file. It is Parcelable so it
 * can ride in the player's broadcasts and in a screen's saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Whether a track has an end: a live stream can't be downloaded or set as a ringtone.
     */
    public enum StreamType {
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", null, StreamType.FILE);

    /**
     * An http(s) URL, a file path or file: URI, a content: URI, or a path relative to the
     * playlist's asset folder.
     */
    public final String uri;
    public final String title;
    /**
     * Null when the source has none; the episode screen then shows its "no description" text.
     */
    public final String description;
    public String artist;
    public String album;
    /**
     * The date as the source wrote it; DateParser reads it when it is shown.
     */
    public String date;
    /**
     * Length in seconds; 0 when unknown.
     */
    public int duration;
    public final StreamType streamType;

    public AudioItem(final String uri, final String title, final String description,
            final StreamType streamType) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description;
        this.streamType = streamType != null ? streamType : StreamType.FILE;
    }

    /**
     * A shared item with no URI, which matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    private String scheme() {
        final int colon = uri.indexOf(':');
        final int slash = uri.indexOf('/');
        // A colon after the first slash belongs to the path, not to a scheme.
        return colon > 0 && (slash < 0 || colon < slash) ? uri.substring(0, colon).toLowerCase() : "";
    }

    /**
     * True when the track is fetched over the network.
     */
    public boolean isRemote() {
        final String scheme = scheme();
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("rtsp");
    }

    /**
     * True when the track needs no network: a file, a content: URI or a packaged asset.
     */
    public boolean isLocal() {
        return !isRemote() && uri.length() > 0;
    }

    /**
     * True for a path inside the app's assets (no scheme and not absolute).
     */
    public boolean isAsset() {
        return uri.length() > 0 && scheme().length() == 0 && !uri.startsWith("/");
    }

    /**
     * True for a file on the device's storage: an absolute path or a file: URI.
     */
    public boolean isDownloaded() {
        return uri.startsWith("/") || scheme().equals("file");
    }

    /**
     * True for a copy the device already holds that is not a plain file: an asset or a content:
     * URI.
     */
    public boolean isCached() {
        return isAsset() || scheme().equals("content");
    }

    /**
     * Two items are the same track when they have the same non-empty URI.
     */
    public boolean isSameTrack(final AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /**
     * isSameTrack for items that may be null; two nulls count as the same.
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(streamType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel source) {
            // Read in the order writeToParcel writes.
            final AudioItem item = new AudioItem(source.readString(), source.readString(),
                    source.readString(), StreamType.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.date = source.readString();
            item.duration = source.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
