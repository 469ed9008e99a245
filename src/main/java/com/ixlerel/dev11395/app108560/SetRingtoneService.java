/*
 * Copies an episode into the public folder for a ringtone, notification or alarm sound, records
 * the copy in the media store, and makes it the device's default sound of that kind. Each request
 * arrives as an intent on the worker thread. The copy step picks the folder, opens the source and
 * writes the file; the handler then inserts the media row and sets the default. A local broadcast
 * is sent at the end whether or not this worked.
 */
package com.ixlerel.dev11395.app108560;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an episode into the shared ringtone, notification or alarm folder and makes it the
 * device's sound of that kind; tells the screen with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name passed up names the worker thread that runs onHandleIntent.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Handles one request: the AUDIO_ITEM extra (from the AUDIO_FOLDER asset folder when it is an
     * asset) as RINGTONE_TYPE, a RingtoneManager type.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type is handled as a ringtone.
        int type = intent.getIntExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and becomes RINGTONE_SET only after the insert returns a row
        // and the default is set, so any failure or exception leaves ERROR.
        String action = "com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR";
        try {
            File file = copyToSoundFolder(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Only the flag that matches the type is true; a type other than the three leaves all
            // three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // The default category lets receivers registered with an action-only filter match the
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item (an asset, a local file or a remote URL) into the public folder for the
     * sound type and returns the copy.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification is stored in the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The folder is created when missing; if that fails, the IOException reaches the handler
        // and the result is ERROR.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir);
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        if (item.isAsset())
            in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        else if (item.isRemote())
            in = new URL(item.uri).openStream();
        else
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        // Try-with-resources closes both streams even when a read or write throws.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
        return file;
    }
}
