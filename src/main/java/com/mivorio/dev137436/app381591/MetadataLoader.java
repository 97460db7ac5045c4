package com.mivorio.dev137436.app381591;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements MetadataCallback {
    private MetadataListener listener;

    public MetadataLoader(MetadataListener metadataListener) {
        this.listener = metadataListener;
    }

    /**
     * Callers must pass at least one descriptor, because descriptors[0] is read outside the try. A
     * null first entry or a caught failure yields TrackMetadata.empty().
     */
    private static TrackMetadata extractMetadata(AssetFileDescriptor... descriptors) {
        if (descriptors[0] != null) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor assetFileDescriptor = descriptors[0];
                // Offset and length limit reading to this asset's slice of the underlying file.
                mediaMetadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // Artist falls back to album artist when missing
                return new TrackMetadata.Builder().title(mediaMetadataRetriever.extractMetadata(7)).artist(mediaMetadataRetriever.extractMetadata(2) != null ? mediaMetadataRetriever.extractMetadata(2) : mediaMetadataRetriever.extractMetadata(13)).album(mediaMetadataRetriever.extractMetadata(1)).year(mediaMetadataRetriever.extractMetadata(8)).duration(mediaMetadataRetriever.extractMetadata(9)).genre(mediaMetadataRetriever.extractMetadata(6)).build();
            } catch (IllegalArgumentException e) {
                // This catch must stay before the RuntimeException catch, which covers it;
                // swapping them would not compile.
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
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
    protected final TrackMetadata doInBackground(AssetFileDescriptor[] assetFileDescriptorArr) {
        return extractMetadata(assetFileDescriptorArr);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener stops a cancelled task from holding it or delivering results.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(TrackMetadata trackMetadata) {
        TrackMetadata result = (trackMetadata);
        // A result arriving after cancellation is discarded.
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(result);
        }
    }
}
