/*
 * Keeps the in-memory audio cache map for the selected cache file and drives separate services
 * that download audio, load and save cache files, and update other files' maps. It hears back from
 * them through four inner receivers registered on the local broadcast manager in onCreate.
 * Downloads are counted in activeDownloads and tracked by URI in pendingDownloads; while the count
 * is above zero the service stays in the foreground, and when it drops to zero the map is saved if
 * it changed. Maps pass between components by file name through the static cacheMaps registry, and
 * comparing lastChangeTime with lastSaveTime decides whether a save is due.
 */
package com.elvezo.momolandtopsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the binder from onBind and call its public methods
 * directly, while other components send start intents handled in onStartCommand. Both paths act on
 * currentCacheMap, which becomes null only in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * 缓存映射的静态变量。
     * 该静态变量的类型为Map<String, AudioCacheMap>，其中String表示缓存文件名，
     * AudioCacheMap表示缓存文件的映射关系。
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * 将文件名和缓存映射表存储在一个静态映射中。
     * 如果缓存映射表为null，则从静态映射中删除指定的文件名对应的缓存映射表。
     * @param fileName 文件名
     * @param cacheMap 缓存映射表，可以为null
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // A null or empty name is ignored. The registry is created lazily on first use, so
        // getCacheMap has to tolerate it being null. ConcurrentHashMap accepts no null values, so
        // a null map is expressed by removing the entry instead of storing null.
        if (fileName != null && fileName.length() > 0) {
            // 初始化缓存映射表
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            // 将缓存映射表存储在静态映射中
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Reports whether markNotFound has flagged this name in the service's private preferences,
     * under the key prefix notfound_ followed by the name. The name must not be null; an empty
     * name returns false without reading preferences, and an unflagged name defaults to false.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;

        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFound;
    }

    /**
     * 状态变化监听器
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Follows downloads started by startDownload through the downloader's broadcasts. An event is
     * handled when it carries the current cache file name or when the current map already holds
     * its URI. DOWNLOADED, CANCELLED and ERROR each end a counted download, while PROGRESS only
     * refreshes the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 获取缓存文件名
            String intentFileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.AUDIO_CACHE_FILENAME");
            // The downloader is given currentFileName at the time of startDownload, so this is
            // false when another file has been selected since. Example: a download starts under
            // a.cache, then b.cache is selected; its DOWNLOADED event has processCurrent false, is
            // applied to the current map only if b's map also has the URI, and reaches a's map
            // through the updater hand-off below.
            boolean processCurrent = intentFileName != null && intentFileName.equals(currentFileName);

            // 处理下载开始事件
            if ("com.elvezo.momolandtopsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // 获取下载链接
                String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FROM_URI");
                // Registering the URI as pending lets the terminal events below decide whether to
                // count down activeDownloads; a URI already added by startDownload stays a single
                // entry because the set ignores duplicates.
                if (uri != null && uri.length() > 0 && (processCurrent || currentCacheMap.hasItem(uri))) {
                    // 获取下载文件的路径
                    String path = intent.getStringExtra("com.elvezo.momolandtopsong.extra.TO_PATH");
                    // 设置缓存项状态为下载中
                    currentCacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // 将下载链接添加到待处理列表中
                    addPending(uri);
                    // 发送广播，通知下载开始
                    broadcastDownloading(uri, path);
                }
            }

            // 处理下载完成事件
            if ("com.elvezo.momolandtopsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // 获取下载链接
                String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The item is pinned and marked downloaded before the autoplay intent fires
                    // and before the DOWNLOADED broadcast goes out, so the map already holds the
                    // final state when either is sent.
                    if (processCurrent || currentCacheMap.hasItem(uri)) {
                        // 获取下载文件的路径
                        String path = intent.getStringExtra("com.elvezo.momolandtopsong.extra.TO_PATH");
                        // 设置缓存项为置顶状态
                        currentCacheMap.setPinned(uri, true);
                        // 设置缓存项状态为下载完成
                        currentCacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // 处理自动播放事件
                        boolean autoPlay = intent.getBooleanExtra("com.elvezo.momolandtopsong.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvezo.momolandtopsong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent only skips autoplay; the exception
                                    // is dropped and the rest of the handling still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // 处理待处理列表
                        boolean decrease = processCurrent || isPending(uri);
                        // decrease is worked out before this removal because isPending would
                        // report false once the URI has left the set. The set goes back to null
                        // when it empties; isPending and addPending both handle null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // 发送广播，通知下载完成
                        broadcastDownloaded(uri, path);

                        // 更新活动下载数量和通知
                        if (decrease) {
                            // Example: two downloads take the count to 2; the first DOWNLOADED
                            // leaves 1 and the notification stays; the second reaches 0, which
                            // saves the map if it changed and calls stopForeground(true), removing
                            // the notification. The clamp keeps an extra terminal event from
                            // driving the count below zero.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // 处理非当前缓存文件的下载完成事件
                    if (!processCurrent) {
                        // 获取下载文件的路径
                        String path = intent.getStringExtra("com.elvezo.momolandtopsong.extra.TO_PATH");
                        // For an event stamped with another cache file, the result is handed to
                        // AudioCacheUpdater so that file's map can record it; file name, URI and
                        // path must all be non-empty. This runs even when the block above also
                        // applied the event to the current map.
                        if (intentFileName != null && !intentFileName.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // 启动更新下载项的 Intent
                            Intent updaterIntent = new Intent("com.elvezo.momolandtopsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every downloader extra carries fields such as the
                                // autoplay flag and intent along; the three explicit extras then
                                // add the updater's own names for file, URI and path.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // 设置更新下载项的参数
                            updaterIntent.putExtra("com.elvezo.momolandtopsong.extra.AUDIO_CACHE_FILENAME", intentFileName);
                            updaterIntent.putExtra("com.elvezo.momolandtopsong.extra.KEY", uri);
                            updaterIntent.putExtra("com.elvezo.momolandtopsong.extra.PATH", path);
                            // ContextCompat calls startForegroundService on API 26 and later and
                            // startService on older releases.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // 处理下载进度事件
            if ("com.elvezo.momolandtopsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // 获取下载链接
                String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FROM_URI");
                // Progress events only refresh the notification; item status, the pending set and
                // the counter are left untouched.
                if (uri != null && uri.length() > 0 && (processCurrent || currentCacheMap.hasItem(uri))) {
                    // 获取下载进度和总大小
                    long progress = intent.getLongExtra("com.elvezo.momolandtopsong.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.elvezo.momolandtopsong.extra.TOTAL_BYTES", 0);

                    // 获取下载文件的路径
                    String path = intent.getStringExtra("com.elvezo.momolandtopsong.extra.TO_PATH");
                    if (path != null) {
                        // Only the file name part of the target path is shown. Example:
                        // /data/cache/song.mp3 gives song.mp3; a path holding only backslashes is
                        // split on the last backslash, and a path with neither separator is shown
                        // whole.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            path = path.substring(separator + 1);
                        }
                    } else {
                        path = "";
                    }

                    // 更新通知
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting under the same id that startForeground used replaces the foreground
                    // notification in place. The content text set here stays in the shared builder
                    // until startDownload resets it.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // 处理下载取消事件
            else if ("com.elvezo.momolandtopsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // 获取下载链接
                String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FROM_URI");
                // A cancelled download is marked cancelled and ends its counted download the same
                // way DOWNLOADED does, but without pinning, autoplay, an updater hand-off or a
                // broadcast of its own.
                if (uri != null && uri.length() > 0) {
                    if (processCurrent || currentCacheMap.hasItem(uri)) {
                        // 设置缓存项状态为已取消
                        currentCacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                        // 处理待处理列表
                        boolean decrease = processCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // 更新活动下载数量和通知
                        if (decrease) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // 处理下载错误事件
            else if ("com.elvezo.momolandtopsong.FileDownloader.broadcast.ERROR".equals(action)) {
                // 获取下载链接
                String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (processCurrent || currentCacheMap.hasItem(uri)) {
                        // 设置缓存项状态为错误
                        currentCacheMap.setStatus(uri, CacheItem.Status.ERROR);

                        // 发送广播，通知下载错误
                        final String errorMessage = intent.getStringExtra("com.elvezo.momolandtopsong.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on in the FILE extra of the
                        // cache ERROR broadcast, whereas broadcastErrorFor puts a message in
                        // ERROR_MESSAGE and the URI in FILE; without a message broadcastError
                        // sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.elvezo.momolandtopsong.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // 处理待处理列表
                        boolean decrease = processCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // 更新活动下载数量和通知
                        if (decrease) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFileName, the save this service started last. Each outcome
     * clears savingFileName so startSaving accepts that name again, then starts a queued load if
     * one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Saved
            if ("com.elvezo.momolandtopsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime; after CANCELLED or ERROR,
                    // hasChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile already clears queuedFileName when it accepts that name; the
                        // reset after it also clears the name when loadFile skips it because that
                        // file is already loading.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // Cancelled
            else if ("com.elvezo.momolandtopsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastLoadCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // Error
            else if ("com.elvezo.momolandtopsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A regular LOADED counts only when it is for currentFileName; with
     * MERGE_AND_DELETE the loaded file is folded into the current one and removed instead.
     * CANCELLED, FILE_NOT_FOUND and ERROR clear loadingFileName only when they match it, and
     * merge-and-delete failures are never reported as errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded
            if ("com.elvezo.momolandtopsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elvezo.momolandtopsong.extra.MERGE_AND_DELETE", false);
                    // Merge and delete new file
                    if (mergeAndDelete) {
                        // Merge path: the map registered under fileName takes over the current
                        // map's entries and becomes the current map under currentFileName; the
                        // source file is then deleted, flagged as not found and dropped from the
                        // registry, so isNotFound reports true for it from then on.
                        boolean success = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // When no map is registered under fileName nothing changes, success
                            // stays false and no LOADED broadcast is sent.
                            final AudioCacheMap newCacheMap = getCacheMap(fileName);
                            if (newCacheMap != null) {
                                // The listeners are attached before the swap so status and delete
                                // events from the merged map reach this service.
                                newCacheMap.deleteListener = cacheMapListener;
                                newCacheMap.statusListener = statusListener;
                                if (newCacheMap != currentCacheMap && currentCacheMap != null) {
                                    newCacheMap.mergeFrom(currentCacheMap);
                                }
                                currentCacheMap = newCacheMap;
                                // Registering the merged map under the current name makes
                                // getCacheMap and selectFile for that name return it rather than
                                // the map it replaced.
                                putCacheMap(currentFileName, currentCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs through a FileDeleteTask
                                // whose result is ignored.
                                final File fileToDelete = getFileStreamPath(fileName);
                                final String pathToDelete = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(pathToDelete);
                                }
                                // The not-found flag is written even when the file no longer
                                // existed.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping lastChangeTime makes hasChanged true, so the next
                            // saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Regular load
                        // Is this the file we are loading?
                        if (fileName.equals(currentFileName)) {
                            // Update current cacheMap
                            selectFile(fileName, true);
                            // Remove fileName from queue
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Broadcast event
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // loadingFileName is cleared only after selectFile: if selectFile
                            // finds no registered map it calls loadFile for this same name, and
                            // the still-set loadingFileName makes loadFile skip it instead of
                            // starting another load.
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Cancelled
            else if ("com.elvezo.momolandtopsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FILENAME");
                // Only the load this service started last is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastLoadCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // File not found
            else if ("com.elvezo.momolandtopsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elvezo.momolandtopsong.extra.MERGE_AND_DELETE", false);
                // For a merge the missing file is only flagged so isNotFound reports it later;
                // loadingFileName is not cleared on this path.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Error
            else if ("com.elvezo.momolandtopsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elvezo.momolandtopsong.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads produce no broadcast and leave
                // loadingFileName as it is.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to another cache
     * file's map. A URI is counted down here only while it is still pending, which keeps one
     * download from being counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Downloaded
            if ("com.elvezo.momolandtopsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.elvezo.momolandtopsong.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.elvezo.momolandtopsong.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elvezo.momolandtopsong.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Example: a download stamped with a.cache ends while b.cache is current and
                    // b's map lacks the URI; the DOWNLOADED handler skips its first block and
                    // leaves the URI pending, so this SAVED result removes it and counts down. Had
                    // the current map held the URI, it would already be out of the set and only
                    // the broadcast below would be sent.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The DOWNLOADED broadcast is sent either way, so listeners learn of a
                        // file saved for another cache file too.
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            // Cancelled
            else if ("com.elvezo.momolandtopsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancelled and failed updates send no broadcast; they only release a pending
                    // download and its count.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Error
            else if ("com.elvezo.momolandtopsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service makes current: each change stamps lastChangeTime, which
     * turns hasChanged true, is broadcast locally, and is passed to listener when it is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void setStatus(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(uri, status);
            if (listener != null) {
                listener.setStatus(uri, status);
            }
        }
    };

    /**
     * Turns a map's deletion result into a DELETED broadcast or an error broadcast whose localized
     * message names the path.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Notifications
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and shared by startDownload and the progress handler,
     * so content text set by one persists into the next notification built.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file being saved, or empty when no save is running; startSaving skips a name
     * equal to it, and the saver receiver ignores results for other names. It is null until
     * onCreate sets it.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded, or empty; loadFile will not start a second load of it, and
     * the loader's CANCELLED, FILE_NOT_FOUND and ERROR results for other names are ignored.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose map is currentCacheMap; while it is empty, saveIfChanged does
     * nothing because startSaving rejects empty names.
     */
    String currentFileName = "";
    /**
     * A load name waiting for the running save to end; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that name.
     */
    private String queuedFileName = "";
    /**
     * URIs whose downloads are counted in activeDownloads and have not ended yet; the field is
     * null rather than an empty set when none are pending.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;
    /**
     * Created at field initialization so a map exists before onCreate. cacheMapListener is
     * declared above and so initialized first, since field initializers run in textual order;
     * placed below, it would be null here.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(cacheMapListener);
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both start at zero, so hasChanged stays false until a status change or a load stamps
     * lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands back a ServiceBinder built around this instance, giving clients direct
        // access to its public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcast Manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notifications
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id audio_cache must match the one in
        // getNotificationBuilder; low importance with no lights, vibration or badge keeps download
        // progress quiet, and VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create default empty cache
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.emptyMap) {
            currentCacheMap = new AudioCacheMap(cacheMapListener);
        }
        currentCacheMap.statusListener = statusListener;

        // File downloader receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered once and the null checks pair with onDestroy, which
            // unregisters and clears them; LocalBroadcastManager delivers only broadcasts sent
            // within this process.
            IntentFilter filter = new IntentFilter("com.elvezo.momolandtopsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elvezo.momolandtopsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elvezo.momolandtopsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elvezo.momolandtopsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elvezo.momolandtopsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvezo.momolandtopsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elvezo.momolandtopsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elvezo.momolandtopsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvezo.momolandtopsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elvezo.momolandtopsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elvezo.momolandtopsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elvezo.momolandtopsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvezo.momolandtopsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elvezo.momolandtopsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elvezo.momolandtopsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    private boolean hasChanged() {
        // Example: a status change at 1000 ms after a save at 900 ms gives true; a SAVED result at
        // 1200 ms then makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            // Saves the current map under currentFileName; nothing happens when that name is empty
            // or a save of it is already running.
            startSaving(currentFileName, currentCacheMap);
        }
    }

    @Override
    public void onDestroy() {
        // File downloader receiver
        if (downloaderReceiver != null) {
            // Receivers are removed first so no broadcast is handled after currentCacheMap is
            // cleared below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Saver receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets the final save below start even if an earlier save
            // of the same name was still running.
            savingFileName = "";
        }

        // Loader receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Updater receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache file
        saveIfChanged();

        // Cleanup
        if (currentCacheMap != null) {
            // The save above has to run before the map is cleared, since startSaving needs a
            // non-null map and publishes it in cacheMaps for the saver. The listeners are detached
            // because that map stays reachable through the registry after this service is gone.
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        currentCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with a non-null action.
        final String action = intent.getAction();
        if (action.equals("com.elvezo.momolandtopsong.AudioCache.action.START")) {
            // Nothing
        }
        // Save Audio Cache
        else if (action.equals("com.elvezo.momolandtopsong.AudioCache.action.SAVE_CACHE")) {
            // Without a file name the current one is used; if both are empty, startSaving receives
            // an empty or null name and does nothing.
            String fileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.elvezo.momolandtopsong.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change has been stamped since
            // the last confirmed save.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        }
        // Load Audio Cache
        else if (action.equals("com.elvezo.momolandtopsong.AudioCache.action.LOAD_CACHE")) {
            // The same fallback applies; loadFile then ignores null, empty and already-loading
            // names.
            String fileName = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        }
        // Set Status
        else if (action.equals("com.elvezo.momolandtopsong.AudioCache.action.SET_ITEM")) {
            // Nothing
        }
        // Download
        else if (action.equals("com.elvezo.momolandtopsong.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elvezo.momolandtopsong.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.elvezo.momolandtopsong.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elvezo.momolandtopsong.extra.AUTOPLAY_INTENT");

            // The boolean result of startDownload is dropped here; callers learn the outcome from
            // status, ALREADY_IN_CACHE and downloader broadcasts.
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        }
        // Delete
        else if (action.equals("com.elvezo.momolandtopsong.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.elvezo.momolandtopsong.extra.FROM_URI");

            // The result of delete is dropped; listeners learn the outcome from status, DELETED or
            // ERROR broadcasts.
            delete(uri);
        }

        // START_NOT_STICKY: the service is not recreated after its process is killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * These accessors forward to currentCacheMap and fall back to an empty item, false or an empty
     * path once onDestroy has cleared it.
     */
    public final CacheItem getItem(String uri) {
        if (currentCacheMap != null) {
            return currentCacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (currentCacheMap != null) {
            return currentCacheMap.hasItem(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (currentCacheMap != null) {
            return currentCacheMap.isCached(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (currentCacheMap != null) {
            return currentCacheMap.getFilePath(uri);
        }
        return "";
    }

    public final boolean download(String uri) {
        // A plain download with no overwrite and no autoplay.
        return startDownload(uri, false, false, null);
    }

    /**
     * Like the other setters, this does nothing once onDestroy has cleared the map.
     */
    public final void setProgress(String uri, int progress) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatus(uri, status);
        }
    }

    public final void setPinned(String uri, boolean pinned) {
        if (currentCacheMap != null) {
            currentCacheMap.setPinned(uri, pinned);
        }
    }

    public final boolean delete(String uri) {
        // Returns true when the URI was cached and handled, even though an existing file is
        // deleted asynchronously and that may still fail; false for a null or empty URI, an
        // uncached item or a cleared map. A cached item with an empty path also returns true with
        // nothing changed.
        boolean success = false;

        if (currentCacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (currentCacheMap.isCached(uri)) {
                    final String path = currentCacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // The map is kept, since the result may come after onDestroy.
                            final AudioCacheMap cacheMap = currentCacheMap;
                            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setPinned(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // The result comes back later through the listener above, which alone
                            // resets the item and broadcasts.
                            task.execute(path);
                        } else {
                            // The file is already gone, so the item is reset at once and no
                            // DELETED broadcast is sent.
                            currentCacheMap.setPinned(uri, false);
                            currentCacheMap.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    final void broadcastStatus(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers can turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.elvezo.momolandtopsong.extra.STATUS", status.name());
        intent.putExtra("com.elvezo.momolandtopsong.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast helpers all add CATEGORY_DEFAULT and go out only through the local broadcast
     * manager, within this process.
     */
    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvezo.momolandtopsong.extra.FROM_URI", uri);
        intent.putExtra("com.elvezo.momolandtopsong.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvezo.momolandtopsong.extra.FROM_URI", uri);
        intent.putExtra("com.elvezo.momolandtopsong.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvezo.momolandtopsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvezo.momolandtopsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoadCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvezo.momolandtopsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvezo.momolandtopsong.extra.FROM_URI", uri);
        intent.putExtra("com.elvezo.momolandtopsong.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // broadcastError sends FILE as an empty string, while broadcastErrorFor carries the URI
        // there and adds a message.
        intent.putExtra("com.elvezo.momolandtopsong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvezo.momolandtopsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elvezo.momolandtopsong.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use; adding a URI twice leaves one entry, so both startDownload and
     * the DOWNLOADING event can add it.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        // A null set or a null URI gives false.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Makes fileName current. With a registered map, that map gets this service's listeners and,
     * when merge is true, absorbs the entries of the map it replaces. Without one, an empty map is
     * registered and a load from disk is requested; when LOADED arrives for this name, the loader
     * receiver calls selectFile again.
     */
    final void selectFile(String fileName, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        if (newCacheMap == null) {
            // No AudioCacheMap for this file: create one
            currentCacheMap = new AudioCacheMap(cacheMapListener);
            currentCacheMap.statusListener = statusListener;
            putCacheMap(fileName, currentCacheMap);
            loadFile(fileName); // Load map from disk
        } else {
            newCacheMap.deleteListener = cacheMapListener;
            newCacheMap.statusListener = statusListener;
            if (merge && currentCacheMap != null && newCacheMap != currentCacheMap) {
                newCacheMap.mergeFrom(currentCacheMap);
            }
            currentCacheMap = newCacheMap;
        }
        // currentFileName changes synchronously here, so the LOADED event requested above, which
        // the local broadcast manager delivers later on the main thread, already matches it.
        currentFileName = fileName;
    }

    final void loadFile(String fileName) {
        // Refuses null, empty and already-loading names. The loader intent carries only the name,
        // and results come back to AudioCacheLoaderReceiver.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elvezo.momolandtopsong.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Saves the current map under any given name, not only currentFileName.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, currentCacheMap);
    }

    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        // A save of the name already being saved is not repeated, while a different name replaces
        // savingFileName. The saver intent carries only the name, so the map is published in
        // cacheMaps under it first.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(savingFileName)) {
            if (cacheMap != null) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, cacheMap);
                intent.putExtra("com.elvezo.momolandtopsong.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once on first use; every caller sets its own content text before build(), since
        // the builder keeps the last value.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)  // don't repeat the sound
                    .setOngoing(true)        // can't be dismissed
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name, before the registry exists, or when nothing is
        // registered under the name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    private static void markNotFound(Context context, String fileName) {
        // Sets the flag read by isNotFound; apply() writes to disk in the background, while the
        // in-memory preferences see the new value at once.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending, is cached with its file present, or a
     * downloader was started; false for a cleared map, a null or empty URI, or no connection. The
     * overwrite flag only skips the cached check.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        boolean queued = false;

        // Already in download queue?
        if (isPending(uri)) {
            queued = true;
        }
        // Start download
        else {
            // Start foreground service
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Content text is reset because the shared builder may still hold the file name from
            // the last progress event.
            activeDownloads++;
            // The service enters the foreground before any check below. The receivers bring
            // activeDownloads back to zero, or the end of this branch when nothing was started.
            startForeground(R.id.audio_download_notification, notification);

            if (currentCacheMap != null && uri != null && uri.length() > 0) {
                // Already in cache and file exists?
                if (!overwrite && currentCacheMap.isCached(uri)) {
                    final String path = currentCacheMap.getFilePath(uri);
                    final File file = new File(path);
                    // A cached entry whose file is missing falls through and is downloaded again.
                    if (file.exists()) {
                        // Broadcast: Already in cache!
                        currentCacheMap.setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.elvezo.momolandtopsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.elvezo.momolandtopsong.extra.FROM_URI", uri);
                        intent.putExtra("com.elvezo.momolandtopsong.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        queued = true;
                    }
                }

                // Queue file for download
                if (!queued) {
                    // Without a connection nothing is queued, and the check at the end undoes the
                    // count taken above.
                    if (ConnectivityUtil.isConnected()) {
                        // Update status
                        currentCacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                        // Make directory
                        final String cacheDir = currentCacheMap.getDirectory();
                        final File directory = new File(cacheDir);
                        // The mkdirs result is ignored, and an existing directory is fine.
                        directory.mkdirs();

                        // Get file path
                        final String path = currentCacheMap.generateFilePath(uri);
                        // The path is recorded in the map before the downloader starts, and the
                        // intent reads it back from the map.
                        currentCacheMap.setFilePath(uri, path);

                        // Start downloader
                        final Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.elvezo.momolandtopsong.extra.FROM_URI", uri);
                        intent.putExtra("com.elvezo.momolandtopsong.extra.TO_PATH", currentCacheMap.getFilePath(uri));
                        intent.putExtra("com.elvezo.momolandtopsong.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.elvezo.momolandtopsong.extra.AUTOPLAY", autoPlay);
                        intent.putExtra("com.elvezo.momolandtopsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.elvezo.momolandtopsong.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.elvezo.momolandtopsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader is never asked to overwrite, whatever the overwrite
                        // argument was.
                        intent.putExtra("com.elvezo.momolandtopsong.extra.OVERWRITE", false);
                        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        // Responses of type text/html are listed as unacceptable for this audio
                        // download.
                        intent.putStringArrayListExtra("com.elvezo.momolandtopsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        queued = true;

                        // Marked pending after the downloader starts; the DOWNLOADING event adds
                        // it again without a second entry, and this entry keeps the check below
                        // from counting it down.
                        addPending(uri);
                    }
                }
            }

            // Already cached, no uri or no connection: no downloader event will count it down.
            if (!isPending(uri)) {
                // Example: a cached URI with no other downloads takes activeDownloads from 0 to 1
                // and back to 0, leaving the foreground at once; with one other download active it
                // goes 1 to 2 to 1 and the notification stays.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return queued;
    }
}
