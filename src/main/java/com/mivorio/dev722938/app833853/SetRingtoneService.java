/*
 * An IntentService that, on its worker thread, reads the track, inserts a MediaStore row, writes
 * the bytes and sets that row as the system default for the requested type. The outcome is always
 * answered with exactly one local broadcast. store chooses the directory and MIME type, then
 * writes through the content resolver from Android 10 and through a plain file before that.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stores a track as the default ringtone, notification sound or alarm: the track (an asset of the
 * playlist's folder, or a remote file) is added to MediaStore with the matching flag, copied to the
 * public Ringtones, Notifications or Alarms directory and set as the default of that type.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev722938.app833853.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev722938.app833853.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833853.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after setActualDefaultRingtoneUri returns, so any
        // failure on the way is answered as ERROR.
        String result = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra counts as the phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // answered as ERROR
        }
        Intent response = new Intent(result);
        // LocalBroadcastManager matches through IntentFilter, so only receivers whose filter lists
        // CATEGORY_DEFAULT get this answer.
        response.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    /**
     * Adds the track to MediaStore in the public directory of the type (the file itself below
     * getExternalStoragePublicDirectory before Android 10) and copies it there; returns its row.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including TYPE_ALL, goes to the Ringtones
        // directory.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For example, a uri of "sounds/bell.mp3" gives "bell.mp3", which becomes the file name,
        // display name and fallback title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // For example, an asset "bell.mp3" in folder "tones" opens "tones/bell.mp3". A null or
        // empty folder opens the uri from the asset root. Any track that is not an asset is
        // fetched from its URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.isEmpty() ? name : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // From Android 10 the provider places the file from RELATIVE_PATH. Earlier versions
            // need the directory created and the absolute path given in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // A null row aborts before any bytes are written, and the request is answered as
                // ERROR.
                throw new IOException("MediaStore refused " + name);
            }
            try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream; the loop copies in 8 KiB chunks until then.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return uri;
        }
    }
}
