/*
 * Handles one ringtone request per intent on the service's worker thread. onHandleIntent checks
 * the AudioItem, builds the MediaStore row, writes the bytes through open and copy, and then
 * registers the sound with RingtoneManager. The result intent starts as ERROR and is replaced only
 * after setActualDefaultRingtoneUri returns. Every request with an intent therefore broadcasts
 * exactly one of the two outcomes.
 */
package com.mivorio.dev137436.app381591;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies the asset or remote file to
 * the public folder of that type (through the MediaStore from API 29 on), adds it to the
 * MediaStore with the type's flag, makes it the default for the type and broadcasts RINGTONE_SET,
 * or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra name and action name this service reads or sends.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app381591.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone. Any value other than alarm or notification is filed
        // in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "ERROR");
        try {
            // A live stream has no file to copy, so it is refused like a missing item.
            if (item == null || item.uri == null || item.type.isLiveStream())
                throw new IOException("No file to set");
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last path segment of its source; a uri ending in tone.mp3, for
            // example, is saved as tone.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // Only a name ending in .mp3 gets audio/mpeg; every other name is declared as WAV.
            values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav");
            // The flag of the requested type is set and the other sound flags are cleared, so the
            // sound is not listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri sound = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore places the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                // The row is inserted before the bytes exist, and the returned URI then serves as
                // the target for writing them.
                sound = getContentResolver().insert(table, values);
                if (sound == null)
                    throw new IOException("MediaStore refused " + name);
                copy(open(item, folder), getContentResolver().openOutputStream(sound));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folderName);
                // isDirectory is checked first, so an existing folder, where mkdirs returns false,
                // is not treated as an error.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Cannot create " + dir);
                File file = new File(dir, name);
                // A file of the same name already in the folder is overwritten.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Looks for a row that already points at this path, so a repeated request updates
                // that row instead of adding a second one.
                Cursor known = getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID },
                        MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
                if (known != null) {
                    if (known.moveToFirst()) {
                        sound = ContentUris.withAppendedId(table, known.getLong(0));
                        getContentResolver().update(sound, values, null, null);
                    }
                    known.close();
                }
                if (sound == null)
                    sound = getContentResolver().insert(table, values);
                if (sound == null)
                    throw new IOException("MediaStore refused " + file);
            }
            // If this call or any earlier step throws an IOException or RuntimeException, result
            // is still the ERROR intent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type)
                    .setData(sound);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Added after the try, so the ERROR and RINGTONE_SET broadcasts both carry the default
        // category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Assets are looked up under folder when one is given: folder "tones" and uri "a.mp3" open
     * tones/a.mp3. Any other item is read from its uri as a URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        return item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
    }

    /**
     * Takes ownership of both streams and closes them in the finally block, so callers pass in
     * freshly opened streams and do not close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Copies 8 KiB at a time until read reports the end of the stream with -1.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
