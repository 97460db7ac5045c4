/*
 * A single-method callback, so any object or anonymous class can receive the loaded TrackMetadata.
 */
package com.mivorio.dev137436.app381591;

/** Receives the metadata that MetadataLoader or StreamInfoTask read. */
public interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
