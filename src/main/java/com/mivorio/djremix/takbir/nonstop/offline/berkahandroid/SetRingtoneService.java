/*
 * On the IntentService worker thread, handles one request at a time. It reads the track, its asset
 * folder and the sound type from the extras, creates a media store entry, copies the track's bytes
 * into it and sets the entry as the default sound. Success and failure are both answered with a
 * local broadcast that carries the default category.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the matching
 * folder of external storage, adds it to the media store and sets it with RingtoneManager.
 * Answers with RINGTONE_SET (extra URI) or ERROR (extra ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extras and reply actions share this prefix, so senders and listeners must build the same
     * strings.
     */
    private static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When no type is given, the track is set as the ringtone.
        int soundType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // Alarm goes to the Alarms folder, notification to Notifications, and any other type
            // to Ringtones.
            String directory = soundType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : soundType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the text after the last slash: "music/a.mp3" gives "a.mp3", and a
            // uri with no slash is used whole.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types, exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // Below API 29 the public folder is created first, and the full file path is written
            // into DATA.
            if (Build.VERSION.SDK_INT >= 29) {
                // the media store owns the file and places it in the folder named
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A refused insert becomes an IOException, so it is reported through the ERROR
            // broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Asset tracks are opened under the album folder: folder "album1" and uri "t.mp3" open
            // "album1/t.mp3". With a null or empty folder, the uri is opened alone; network tracks
            // are opened from the uri itself.
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // This runs only after both streams are closed, so the default points at a fully
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, soundType, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // Any failure, including a missing item extra, ends here, and String.valueOf turns a
            // null message into "null".
            reply = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
