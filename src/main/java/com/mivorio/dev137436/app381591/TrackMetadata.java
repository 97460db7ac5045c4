/*
 * Holds tag values that never change after construction, created through the nested Builder. A
 * caller sets any subset of fields, and build copies them into the final fields. empty() returns
 * one shared instance with every field null.
 */
package com.mivorio.dev137436.app381591;

/** What a file's tags say about it; fields are null where the file says nothing. */
public class TrackMetadata {
    /**
     * Built once; StreamInfoTask returns it when a read fails.
     */
    private static final TrackMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Private, so Builder.build is the only way to create an instance.
     */
    private TrackMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Each setter returns the builder for chaining, and a field left unset stays null. The same
     * builder can be used for further builds, since build only copies its values.
     */
    public static class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder title(String value) {
            title = value;
            return this;
        }

        public Builder artist(String value) {
            artist = value;
            return this;
        }

        public Builder album(String value) {
            album = value;
            return this;
        }

        public Builder year(String value) {
            year = value;
            return this;
        }

        public Builder duration(String value) {
            duration = value;
            return this;
        }

        public Builder genre(String value) {
            genre = value;
            return this;
        }

        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
