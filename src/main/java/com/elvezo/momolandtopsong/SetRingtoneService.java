package com.elvezo.momolandtopsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * folder of that kind, adds it to the MediaStore as that kind of sound and sets it as the default.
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
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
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
        String directoryType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        File file;
        if (item.isAsset()) {
            String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            file = new File(directory, new File(item.uri).getName());
            try (InputStream in = getAssets().open(assetName)) {
                copy(in, file);
            }
        } else {
            file = new File(directory, URLUtil.guessFileName(item.uri, null, null));
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            File cached = cache != null && cache.isCached(item.uri) ? new File(cache.getFilePath(item.uri)) : null;
            if (cached != null && cached.isFile()) {
                try (InputStream in = new FileInputStream(cached)) {
                    copy(in, file);
                }
            } else {
                HttpDownloader.download(item.uri, file, "audio/*", Collections.singletonList("text/html"), new HttpDownloader.Listener() {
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
            }
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy made before is replaced by this one.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri ringtone = getContentResolver().insert(contentUri, values);
        if (ringtone == null) {
            throw new IOException("The media store did not take " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
        return ringtone;
    }

    private static void copy(InputStream in, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private static String mimeType(String fileName) {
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
