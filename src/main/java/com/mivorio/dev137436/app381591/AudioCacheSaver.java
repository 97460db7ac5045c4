/*
 * An IntentService that, on its worker thread, writes the map parceled in AUDIO_CACHE to a private
 * file using AudioCacheMap.write; AudioCacheLoader reads that same file back. The reply broadcast
 * carries the default category and the file name, so a receiver can tell which save finished.
 */
package com.mivorio.dev137436.app381591;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's files folder, then broadcasts SAVED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String ACTION_SAVED = "com.mivorio.dev137436.app381591.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev137436.app381591.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app381591.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app381591.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = ACTION_SAVED;
        // A missing file name or map is reported as ERROR without opening any file.
        if (filename == null || filename.length() == 0 || map == null) {
            action = ACTION_ERROR;
        } else {
            try {
                // MODE_PRIVATE replaces any earlier content. A failure in the middle of writing
                // leaves a partial file, and loading that file later reports ERROR.
                DataOutputStream out = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
                try {
                    map.write(out);
                } finally {
                    // close runs in finally even when write throws, and an IOException from either
                    // call still reaches the catch below.
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                action = ACTION_ERROR;
            }
        }
        Intent message = new Intent(action);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(message);
    }
}
