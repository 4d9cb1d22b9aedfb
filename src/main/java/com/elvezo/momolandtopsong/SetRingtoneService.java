/*
 * Sets a track as the default ringtone, notification sound or alarm from a queued intent.
 * onHandleIntent reads the item, asset folder and kind from the intent. setRingtone picks the
 * public folder for that kind, copies the audio there through openAudio and copy, registers the
 * copy in the MediaStore with the matching kind flag, and makes it the default. The outcome goes
 * out as a local broadcast: RINGTONE_SET with the new content uri, or ERROR with the exception's
 * message, and both carry the kind.
 */
package com.elvezo.momolandtopsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio to the public
 * folder of that kind as a MediaStore entry marked as that kind of sound, and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.elvezo.momolandtopsong.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call and sends no broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing kind falls back to TYPE_RINGTONE, and the same value goes into the broadcast
        // so a receiver knows which default it concerns.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        try {
            Uri ringtone = setRingtone(item, folder, type);
            broadcast.setAction(BROADCAST_RINGTONE_SET);
            broadcast.putExtra(EXTRA_RINGTONE_URI, ringtone.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private Uri setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm kinds pick their own public folders; every other value, including
        // an unknown kind, lands in the ringtones folder.
        String directoryType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // An asset keeps the last segment of its asset path as file name; a remote item gets a
        // name guessed from its URL, so a URL ending in /tones/beep.ogg gives beep.ogg.
        String fileName = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
        // Each of the three known kinds sets exactly one of these three flags, and the copy is not
        // marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri ringtone;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store keeps the file in the public folder and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
            // The row is inserted before any audio is written, and the audio then goes into the
            // stream the store hands back for that row; a null row uri stops before any copy.
            ringtone = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (ringtone == null) {
                throw new IOException("The media store did not take " + fileName);
            }
            // Both streams close when the copy ends, even if it throws.
            try (InputStream in = openAudio(item, folder); OutputStream out = resolver.openOutputStream(ringtone)) {
                copy(in, out);
            }
        } else {
            // Before that release the file is written by path into the public folder, which is
            // created when absent, and only then registered with its DATA path.
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            // A file of the same name already in that folder is overwritten.
            File file = new File(directory, fileName);
            try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            ringtone = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (ringtone == null) {
                throw new IOException("The media store did not take " + file);
            }
        }
        // The entry becomes the default only after its audio is fully written and the row exists.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
        return ringtone;
    }

    /** The track's audio: from the assets, from the cache's downloaded file, or downloaded now. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed to the asset path, so folder tones and uri beep.ogg
            // open tones/beep.ogg.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A cached download is reused only when a cache map exists, knows the uri, and its file
        // still exists.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        File cached = cache != null && cache.isCached(item.uri) ? new File(cache.getFilePath(item.uri)) : null;
        if (cached != null && cached.isFile()) {
            return new FileInputStream(cached);
        }
        // Otherwise the track is downloaded into a new temporary file in the app's cache folder;
        // if the download throws, the finally block still deletes that file.
        File download = File.createTempFile("ringtone", null, getCacheDir());
        try {
            HttpDownloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), new HttpDownloader.Listener() {
                @Override
                public int getUpdateThreshold() {
                    return Integer.MAX_VALUE;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }

                @Override
                public boolean onProgress(long progressBytes) {
                    return false;
                }
            });
            return new FileInputStream(download);
        } finally {
            // The open stream still reads it.
            download.delete();
        }
    }

    /**
     * Copies until the end of the input; neither stream is closed here, since the callers'
     * try-with-resources does that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String mimeType(String fileName) {
        // Only the extension picks the type, in any case: tone.WAV gives audio/x-wav, beep.ogg
        // gives audio/ogg, and anything else, even a name with no extension, gives audio/mpeg;
        // Locale.US keeps lowercasing independent of the device language.
        String lower = fileName.toLowerCase(Locale.US);
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "audio/mpeg";
    }
}
