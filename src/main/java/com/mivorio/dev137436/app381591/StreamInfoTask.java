/*
 * Loads the tags of one URL off the main thread. doInBackground opens the URL with
 * MediaMetadataRetriever and builds a TrackMetadata. onPostExecute then hands it to the listener
 * on the main thread, unless the task was cancelled. A failed read yields the shared empty
 * TrackMetadata rather than null, so the listener always gets an object.
 */
package com.mivorio.dev137436.app381591;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/** Reads the tags of a remote (not live) audio file, as MetadataLoader does for an asset. */
public class StreamInfoTask extends AsyncTask<String, Void, TrackMetadata> implements MetadataCallback {
    private MetadataListener listener;

    public StreamInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map selects the overload meant for remote URLs. Only the first
            // parameter is ever read.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // The album artist stands in when the artist tag is missing.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackMetadata.Builder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist
                            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            try {
                // Released in finally so the retriever is freed on both the success and the
                // failure path. An exception from release is only logged, so the result already
                // computed is still returned.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener means no callback can arrive after cancellation, and the task no
        // longer holds a reference to it.
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (!isCancelled() && listener != null)
            listener.onMetadataLoaded(metadata);
    }
}
