/*
 * Reads tag metadata from an asset file on a background thread and hands it to a listener on the
 * main thread. doInBackground passes the descriptors to extractMetadata, which reads only the
 * first one. onPostExecute delivers the result unless the task was cancelled, and onCancelled
 * drops the listener. Missing input or a read failure yields TrackMetadata.empty() instead of
 * null.
 */
package com.mivorio.dev137436.app381591;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements MetadataCallback {
    private MetadataListener listener;

    public MetadataLoader(MetadataListener metadataListener) {
        this.listener = metadataListener;
    }

    private static TrackMetadata extractMetadata(AssetFileDescriptor... descriptors) {
        // A null first descriptor skips the retriever entirely and returns the empty result.
        if (descriptors[0] != null) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor assetFileDescriptor = descriptors[0];
                // The offset and length restrict reading to this asset's region, since an asset
                // descriptor can point into a larger file.
                mediaMetadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // Artist falls back to album artist when missing
                return new TrackMetadata.Builder().title(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).album(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                // A failure while setting the source or extracting tags is only logged; control
                // then passes through finally to the empty result below.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Released on success and on every caught failure, since the retriever holds
                // native resources. From API 29 on, release() may throw IOException.
                try {
                    mediaMetadataRetriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected final TrackMetadata doInBackground(AssetFileDescriptor[] descriptors) {
        return extractMetadata(descriptors);
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener means a cancelled task never reports and no longer holds its
        // listener.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(TrackMetadata result) {
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(result);
        }
    }
}
