/*
 * Drives the app's download cache through the rows' menu and through intents sent straight to the
 * cache and downloader services, then checks statuses, files on disk and player state. Before each
 * test a MediaServer starts on port 8000 and serves the stubs directory, and some tests add a
 * TestServer for held, refused or missing downloads. open() registers a local broadcast receiver
 * that sorts the cache's broadcasts: STATUS_CHANGE statuses go into statuses in arrival order, and
 * DELETED, ERROR and DOWNLOADED intents go into events for event() to search. Work on other
 * threads is awaited with await(), which keeps running the host between checks.
 */
package com.elvezo.momolandtopsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

/**
 * The download cache from the rows' menu and the cache service's intents, against the media
 * server and a test server on this machine.
 */
public class CacheTest extends ScreenTestBase {
    /**
     * The URL that playlist item 2 points to, unless a test changes it; its downloaded bytes must
     * equal the stub file track3.wav.
     */
    private static final String REMOTE = "http://localhost:8000/files/track3.wav";
    /**
     * Package prefix of the cache's broadcast actions and extras, as in PREFIX + "extra.STATUS".
     */
    private static final String PREFIX = "com.elvezo.momolandtopsong.";

    /**
     * Started before each test and stopped after it, so port 8000 is free again for the next test.
     */
    private MediaServer mediaServer;
    /**
     * Every STATUS_CHANGE status in order; the download test compares the whole list, so the
     * receiver must be registered before any download starts.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * All other recorded cache broadcasts; event() returns the extra of the first match only, so a
     * test that needs a second error clears this list first.
     */
    private final List<Intent> events = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        mediaServer = new MediaServer(8000, 64, 8, "Placeholder Tone", Paths.get("stubs/mediaserver/files").toAbsolutePath());
    }

    @After
    public void stopServer() {
        mediaServer.stop();
    }

    @Override
    Audio358315 open() {
        super.open();
        // Only STATUS_CHANGE and the three event actions pass this filter; any other cache
        // broadcast is not recorded.
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        for (String event : new String[]{"DELETED", "ERROR", "DOWNLOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sorting is by action suffix: a status change carries its new status string under
                // extra.STATUS, while the other broadcasts are kept whole so tests can read any of
                // their extras.
                if (intent.getAction().endsWith("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
                } else {
                    events.add(intent);
                }
            }
        }, filter);
        return activity;
    }

    /**
     * Host keeps one service per class and creates it on first use, so this returns the cache
     * instance the app is bound to, until a self-stop removes it.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Returns the named extra of the first recorded broadcast whose action ends with name, or null
     * when none matches; e.g. event("DELETED", "TO_PATH") reads the path of the removed file.
     */
    private String event(String name, String extra) {
        for (Intent intent : events) {
            if (intent.getAction().endsWith(name)) {
                return intent.getStringExtra(PREFIX + "extra." + extra);
            }
        }
        return null;
    }

    /** Runs the app until the condition holds, for work on other threads. */
    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls 50 ms apart, about 10 s in all; host.run() after each sleep delivers
        // what the worker posted to the main looper or started as service intents.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            host.run();
        }
        // Checks once more after the loop so a timeout fails here rather than in a later, less
        // clear assert.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadStoresTheFileAndShowsItsProgress() throws IOException {
        open();
        // Picks entry 12 of row 2's menu; the asserts below expect the whole download to finish
        // within this call, since FileDownloader is not in host.inBackground here.
        select(2, 12);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        String path = cache().getFilePath(REMOTE);
        // The stored file must lie under the current cache map's directory.
        assertTrue(path.startsWith(cache().currentCacheMap.getDirectory()));
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/mediaserver/files/track3.wav")), Files.readAllBytes(Paths.get(path))));
        assertTrue(cache().isCached(REMOTE));
        // Once the download has ended, the cache service must have left the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        TextView status = (TextView) row(2).findViewById(R.id.row_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("downloaded", status.getText().toString());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        open();
        // Entry 11 must end with the player playing the local copy, not streaming REMOTE.
        select(2, 11);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Remote Tone", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
        // The MediaPlayer is read from the player's private field player to compare its data
        // source with the cached path.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        assertEquals(DataSource.toDataSource(cache().getFilePath(REMOTE)), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilTheManagerLoadsOrExpandsIt() {
        open();
        AudioService player = host.service(AudioService.class);
        // With its playlist cleared, the player does not hold the list this PLAY names.
        player.setPlaylist(null);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist().id);
        // The pending intent gives the player a way to have the playlist manager load the saved
        // file itself.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(activity, 1,
                Audio358315_PlaylistManager.createLoadIntent(activity, "Audio358315_playlist.json"), 0));
        host.deliver(play);
        // Nothing plays until the load intent runs; host.run() delivers it, and track 1 then
        // plays.
        assertNull(player.getPlaylist());
        host.run();
        assertEquals("Second Tone", player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());

        // A PLAY waits for an expand of the playlist too, which Refresh starts.
        player.setPlaylist(null);
        Intent playFirst = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
        playFirst.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        playFirst.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist().id);
        // No load intent is attached this time, so only an expand of the list can give the player
        // its playlist.
        host.deliver(playFirst);
        choose(R.id.refresh);
        assertEquals("First Tone", player.getCurrentItem().title);
    }

    /**
     * Points item 2 at the test server's held file and runs FileDownloader's work on its own
     * thread, so this thread stays free to send a cancel while the response is held; returns once
     * DOWNLOADING is reported.
     */
    private void startHeldDownload(TestServer server) throws InterruptedException {
        playlist().items.get(2).uri = server.url("/held.wav");
        host.inBackground.add(FileDownloader.class);
        select(2, 12);
        await(() -> statuses.contains("DOWNLOADING"));
    }

    @Test
    public void cancelStopsARunningDownloadAndKeepsNoFile() throws Exception {
        open();
        try (TestServer server = new TestServer()) {
            startHeldDownload(server);
            // The path is taken while the download runs, so the test can later check that nothing
            // stays there.
            String path = cache().getFilePath(server.url("/held.wav"));
            // During the download the foreground notification's title is the downloading status
            // string.
            assertEquals(activity.getString(R.string.status_downloading),
                    shadowOf(shadowOf(cache()).getLastForegroundNotification()).getContentTitle().toString());
            // Entry 13 must report CANCELLED at once, before the worker thread has finished.
            select(2, 13);
            assertEquals("CANCELLED", statuses.get(statuses.size() - 1));
            // Lets the held response go on, so the worker meets the cancel and removes its partial
            // file.
            server.release.countDown();
            await(() -> !new File(path).exists());
            // Waits a little longer and runs the host again, so a late write by the worker would
            // show up as the file existing again.
            Thread.sleep(200);
            host.run();
            assertFalse(new File(path).exists());
            // The map keeps the item with status CANCELLED rather than dropping it.
            assertEquals(CacheItem.Status.CANCELLED, cache().currentCacheMap.getStatus(server.url("/held.wav")));
        }
    }

    @Test
    public void aStaleCancelLeavesANewerDownloadRunning() throws Exception {
        open();
        try (TestServer server = new TestServer()) {
            startHeldDownload(server);
            // A cancel for the same URL with timestamp 1L, far older than the running download's;
            // the asserts expect it to be ignored.
            Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, activity, FileDownloader.class);
            cancel.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/held.wav"));
            cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1L);
            // deliver passes an intent whose action ends in action.CANCEL to onStartCommand, so it
            // joins the downloader's queue instead of running here.
            host.deliver(cancel);
            server.release.countDown();
            await(() -> statuses.contains("DOWNLOADED"));
            assertFalse(statuses.contains("CANCELLED"));
            // The whole held body, HELD_SIZE bytes, must be on disk.
            assertEquals(TestServer.HELD_SIZE, new File(cache().getFilePath(server.url("/held.wav"))).length());
            // The cancel waited in the downloader's queue; it is no download of its own.
            shadowOf((Looper) ReflectionHelpers.getField(host.service(FileDownloader.class), "mServiceLooper")).idle();
            host.run();
            assertEquals(CacheItem.Status.DOWNLOADED, cache().currentCacheMap.getStatus(server.url("/held.wav")));
        }
    }

    @Test
    public void deleteRemovesTheFile() {
        open();
        select(2, 12);
        String path = cache().getFilePath(REMOTE);
        // Entry 19 removes the downloaded file: the item goes back to READY and a DELETED
        // broadcast carries the removed path in TO_PATH.
        select(2, 19);
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, cache().currentCacheMap.getStatus(REMOTE));
        assertFalse(cache().isCached(REMOTE));
        assertEquals(path, event("DELETED", "TO_PATH"));

        // A delete whose result comes after the service has ended still resets the item.
        select(2, 12);
        // The map is kept in a local so the item can still be checked after the service is
        // destroyed.
        AudioCacheMap map = cache().currentCacheMap;
        // Calls the activity's menu handler directly, so no host.run() delivers the delete before
        // onDestroy.
        activity.onContextItemSelected(entry(2, 19));
        cache().onDestroy();
        // Host.idle() runs only the main looper, so the delete's result arrives after onDestroy
        // without any new service intent being delivered.
        Host.idle();
        assertEquals(CacheItem.Status.READY, map.getStatus(REMOTE));
    }

    /** Leaves the screen and comes back to it, which connects it to the cache again. */
    private void reopen() {
        // host.run() then delivers the intents the screen starts when it connects again.
        controller.pause().stop().restart().resume();
        host.run();
    }

    @Test
    public void reconnectingKeepsAPresentDownloadAndForgetsAMissingOne() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        select(2, 12);
        reopen();
        assertTrue(cache().isCached(REMOTE));
        // Deleting the file outside the cache makes the next reconnect find it missing, so
        // isCached turns false.
        new File(cache().getFilePath(REMOTE)).delete();
        reopen();
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void resetProgressRewindsTheCurrentTrackAndClearsAnother() {
        open();
        // Starts track 0 and lets 10 s of playback pass, so there is progress to reset.
        activity.onItemClick(0);
        host.run();
        advance(10000);
        AudioService player = host.service(AudioService.class);
        // Entry 18 on the playing row must rewind it: 100 ms later the position is under 1 s.
        select(0, 18);
        advance(100);
        assertTrue(player.getPosition() < 1000);
        // Row 2 is not the current track, so entry 18 clears its stored 5000 to 0 instead.
        cache().setProgress(REMOTE, 5000);
        select(2, 18);
        assertEquals(0, cache().getItem(REMOTE).progress);
    }

    @Test
    public void theCacheIsMergedWithTheScreensOldCacheSavedAndLoaded() throws IOException {
        // A new Host clears the static cache maps before the old file is written and the screen
        // opens.
        host = new Host();
        String old = "http://localhost:8000/files/old.wav";
        // A map with one pinned URL, written to Audio358315_cache.dat; open() must merge it into
        // the cache and delete that file.
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setPinned(old, true);
        File oldFile = new File(host.app.getFilesDir(), "Audio358315_cache.dat");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(oldFile.toPath()))) {
            oldMap.write(out);
        }
        open();
        assertTrue(cache().isCached(old));
        assertFalse(oldFile.exists());

        select(2, 12);
        // Removing the saved cache file means SAVE_CACHE must write it anew.
        new File(activity.getFilesDir(), "audio_cache.dat").delete();
        host.deliver(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, activity, AudioCacheService.class));
        host.run();
        assertTrue(new File(activity.getFilesDir(), "audio_cache.dat").exists());

        // Destroying the screen and creating a new Host clears the in-memory maps, so the last
        // asserts pass only if both entries are read back from disk.
        controller.pause().stop().destroy();
        host.run();
        host = new Host();
        open();
        assertTrue(cache().isCached(REMOTE));
        assertTrue(cache().isCached(old));
    }

    @Test
    public void aDownloadThatTheServerRefusesEndsInError() throws IOException {
        open();
        try (TestServer server = new TestServer()) {
            // The server answers /page.html with HTML, which the download does not accept; the
            // ERROR broadcast's FILE extra names the content type.
            playlist().items.get(2).uri = server.url("/page.html");
            select(2, 12);
            assertEquals(CacheItem.Status.ERROR, cache().currentCacheMap.getStatus(server.url("/page.html")));
            assertTrue(event("ERROR", "FILE").contains("text/html"));

            // Cleared because event() returns the first match, which would still be the HTML
            // error.
            events.clear();
            playlist().items.get(2).uri = server.url("/missing.wav");
            select(2, 12);
            assertEquals(CacheItem.Status.ERROR, cache().currentCacheMap.getStatus(server.url("/missing.wav")));
            assertTrue(event("ERROR", "FILE").contains("404"));
        }

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network no item is created for REMOTE, and the service still leaves the
        // foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        playlist().items.get(2).uri = REMOTE;
        select(2, 12);
        assertFalse(cache().hasItem(REMOTE));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }
}
