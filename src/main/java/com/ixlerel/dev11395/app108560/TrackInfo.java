/*
 * Holds the tags read from one media file as six immutable strings. Values are collected through a
 * chained builder and copied into the final fields when it builds.
 */
package com.ixlerel.dev11395.app108560;

/**
 * The tags read from a media file. A tag the file lacks is null.
 */
public final class TrackInfo {

    /**
     * Built with empty strings rather than nulls, so code reading the unreadable-file result can
     * use every tag without a null check; the one shared instance is always returned.
     */
    private static final TrackInfo EMPTY = new Builder().title("").artist("").album("").year("")
            .duration("").genre("").build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * The fields are copied at build time, so setting the builder again afterwards leaves an
     * existing TrackInfo unchanged.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /**
     * The info given when a file could not be read: every tag is an empty string.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * A tag never set stays null. Each build() gives a new instance, so one builder can produce
     * several.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
