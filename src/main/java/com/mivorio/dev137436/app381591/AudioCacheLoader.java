/*
 * An IntentService that handles each request on its worker thread. It reads the file named in
 * FILENAME with AudioCacheMap.read and answers with one broadcast in the default category. It is
 * the reading half of AudioCacheSaver: it uses the same file format, and its extras carry the same
 * string names.
 */
package com.mivorio.dev137436.app381591;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the FILENAME file of the app's files folder and broadcasts LOADED with
 * FILENAME and the map as AUDIO_CACHE (an empty map when there is no such file), or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public static final String ACTION_LOADED = "com.mivorio.dev137436.app381591.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev137436.app381591.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app381591.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app381591.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR and switches to LOADED only once a map exists. A missing or empty name,
        // an I/O failure and bad data therefore all report ERROR.
        Intent message = new Intent(ACTION_ERROR);
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = null;
            try {
                DataInputStream in = new DataInputStream(openFileInput(filename));
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException ex) {
                // A file that does not exist yet still counts as success and yields an empty map,
                // so a first run reports LOADED.
                map = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            if (map != null) {
                message.setAction(ACTION_LOADED);
                message.putExtra(EXTRA_AUDIO_CACHE, map);
            }
        }
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back even when it is null, so a receiver can match the reply to
        // its request.
        message.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(message);
    }
}
