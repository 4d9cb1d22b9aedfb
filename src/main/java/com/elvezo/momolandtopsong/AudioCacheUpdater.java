/*
 * Handles only ACTION_SET_DOWNLOADED. It takes the map for the named cache file: the registered
 * one, else the one read from disk, else a new empty map. It then pins the key, sets its path and
 * DOWNLOADED status, and writes the map back with AudioCacheSaver.write. Like AudioCacheSaver, it
 * stays in the foreground while alive and ends with a local broadcast of SAVED or ERROR.
 */
package com.elvezo.momolandtopsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished while another cache file was selected: marks the item cached
 * and DOWNLOADED in its own cache file and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.elvezo.momolandtopsong.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.elvezo.momolandtopsong.AudioCacheUpdater.broadcast.";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elvezo.momolandtopsong.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.elvezo.momolandtopsong.extra.KEY";
    static final String EXTRA_PATH = "com.elvezo.momolandtopsong.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // With a registered map, the in-memory cache and its status listener also see the
            // change, not only the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet: start from an empty map, so the first download recorded for it
                    // creates the cache file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPinned(key, true);
            map.setFilePath(key, path);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            broadcast.setAction(BROADCAST_PREFIX + "SAVED");
            // SAVED carries every extra of the request, so receivers get the cache file name, key
            // and path back; ERROR carries only the key.
            broadcast.putExtras(intent.getExtras());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
            broadcast.putExtra(EXTRA_KEY, key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
