/*
 * Plays one playlist at a time through a single MediaPlayer. It is driven by the ACTION_* intents
 * in onStartCommand and by the player's prepare, completion and error callbacks. A PLAY for a
 * playlist the service does not hold is parked as a pending id and index until the playlist
 * manager hands that playlist over through the static instance. Each track start releases the old
 * player, picks a data source and prepares asynchronously; onPrepared starts playback and enters
 * the foreground. The state is mirrored into the playlist's playerState as it changes.
 */
package com.elvezo.momolandtopsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the app, remote tracks from the
 * download cache when it holds them, anything else from its URL. Every change is told to the
 * screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing follows an accepted prepareAsync, and Playing follows onPrepared or a resume.
     * Paused is reached only from Playing. Stopped follows stop(), which every error also passes
     * through.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.elvezo.momolandtopsong.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * AudioCacheService holds the map for downloaded tracks under this name; with no map
     * registered, remote tracks play from their URL.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /**
     * Set to the player position on pause; onPrepared seeks to it only when resuming is set and
     * the value is above 0.
     */
    public int resumePosition;
    /**
     * Cleared in every onPrepared, so a setResuming(true) applies to the next prepared track only.
     */
    private boolean resuming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only when the current track's data source is its remote URL; isStreaming also requires
     * a loaded track.
     */
    private boolean streaming;
    private MediaPlayer player;
    /**
     * Id and index of a PLAY that named a playlist the service does not hold yet; the id is
     * cleared once that playlist is taken or its load request turns out canceled.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Whether startForeground was called since the last stop, so stop leaves the foreground only
     * once.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;
    /**
     * handOver posts to this main-thread handler, so taking a playlist changes the service's
     * fields on the main thread, where onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The manager loaded a playlist; one that a PLAY waits for is taken and played. */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** The manager expanded a playlist; one that a PLAY waits for is taken and played. */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Does nothing when no service is running or the playlist is null. Otherwise the playlist goes
     * to takeWaitedPlaylist, which ignores any playlist that no PLAY waits for.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeWaitedPlaylist(playlist);
                }
            });
        }
    }

    private void takeWaitedPlaylist(Playlist loaded) {
        // An empty playlist leaves the request waiting, so a later playlistExpanded with items can
        // still start it. Example: a PLAY for "p2" at index 3 while "p1" is held parks "p2" and 3.
        // When "p2" arrives with 10 items, it becomes the playlist and track 3 plays.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel has to exist on Android 8.0 and later before onPrepared can post the
        // playback notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no playlist id, or with the id of the held playlist, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: keep the index until the manager hands that playlist over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Sending the load intent asks for the playlist to be loaded. If it was canceled,
                // no hand-over follows, so the wait is dropped. With no load intent, the request
                // still waits for a hand-over.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // A track starts only when the playlist actually moved; otherwise nothing changes.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // After the process is killed, the service is not restarted unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /** Plays the track at that index, or the current one for -1; a paused track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: -1 with a current index of -1 plays track 0; with a current index of 4 it plays
        // track 4.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same paused track resumes without being prepared again. isSame ignores the '#' part
        // and case, so "a.mp3#t=30" resumes a paused "A.mp3".
        if (state == PlaybackState.Paused && player != null && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The old player goes first; onPrepared also ignores any player that is no longer the
        // current one.
        releasePlayer();
        currentItem = item;
        // A null item, such as a playlist with no current item, stops playback instead.
        if (item == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                String fileName = item.uri;
                // Asset tracks open relative to the playlist folder: folder "songs" and uri
                // "a.mp3" open "songs/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    fileName = playlist.folder + "/" + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has taken what it needs from the descriptor when it returns, so
                // the descriptor is closed here.
                afd.close();
            } else {
                // Both URL and STREAM tracks come here; only a track without a usable downloaded
                // file is marked streaming.
                String cachedPath = getCachedPath(item.uri);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Returns at once; the outcome arrives in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.error_unable_to_open_track, item.title != null ? item.title : item.uri));
            return;
        }
        // Sent only after prepareAsync was accepted, so receivers get Preparing, then the track
        // change, then the new text.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
    }

    /** The downloaded file of a remote track, when the cache holds one. */
    private static String getCachedPath(String uri) {
        // Gives a path only when the registered map marks the uri cached, holds a non-empty path
        // and the file still exists; otherwise null, and the URL is used.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (map != null && map.isCached(uri)) {
            String path = map.getFilePath(uri);
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while Preparing is ignored.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            resumePosition = player.getCurrentPosition();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Releases the player, sends Stopped, leaves the foreground, then broadcasts an empty
     * now-playing text because no track is loaded.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        broadcastNowPlayingText();
    }

    private void fail(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        // stop runs first, so receivers get Stopped and the empty text before the error message.
        stop();
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that was already replaced is ignored.
        if (mp != player) {
            return;
        }
        if (resuming && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resuming = false;
        mp.start();
        setState(PlaybackState.Playing);
        Intent intent = new Intent(this, Audio358315.class);
        intent.putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .build();
        // Called on every prepared track, so the ongoing notification is rebuilt under one id with
        // the current getNowPlayingText.
        startForeground(R.id.audio_player_notification, notification);
        foreground = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist reports no next track for an AUTOMATIC advance, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playback, what, extra));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance to the next track.
        return true;
    }

    /**
     * Keeps playlist.playerState in step with the service and broadcasts the state's name with
     * player type 0.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Empty when nothing is loaded; the screens show their no-track text for it.
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", isTrackLoaded() ? getNowPlayingText() : "");
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        // Preparing counts as loaded, so the title shows while the track prepares.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** Playing from a remote URL rather than an asset or a downloaded file. */
    public boolean isStreaming() {
        return streaming && isTrackLoaded();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes on the service's current state.
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setResuming(boolean resuming) {
        this.resuming = resuming;
    }

    /** Position in ms, or -1 when nothing is loaded. */
    public int getPosition() {
        // While Preparing or Stopped there is no ready player, so callers get -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when nothing is loaded. */
    public int getDuration() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Ignored while preparing or stopped; the broadcast carries the requested position, not
        // one read back from the player.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (!isTrackLoaded()) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The repeat mode lives on the playlist, so with no playlist the setting is dropped
            // and getRepeatMode reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
