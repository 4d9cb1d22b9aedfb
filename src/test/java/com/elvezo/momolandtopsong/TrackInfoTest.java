/*
 * Tests the Track info entry (context group 6) on each kind of row: an asset track, a remote file
 * and a live stream. It also covers cancelling the lookup and keeping the dialog through rotation.
 * Tags come from ShadowMediaMetadataRetriever, keyed by data source: asset file descriptors map to
 * the key "asset", and remote rows use their URL. The stream test starts a MediaServer on port
 * 8000 with one listener already connected, so the status counts are known. A TestServer then
 * supplies an HTML page in place of a status line. The dialog helpers read the latest dialog
 * ShadowDialog recorded, which after a finished lookup is the track info dialog.
 */
package com.elvezo.momolandtopsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

/**
 * The rows' Track info entry: the lookup behind the progress dialog, and the dialog it opens.
 */
public class TrackInfoTest extends ScreenTestBase {

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; GONE and INVISIBLE both read as hidden.
     */
    private boolean shows(int id) {
        return dialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void anAssetTrackShowsItsTags() {
        open();
        // Every file-descriptor source maps to the key "asset", so the tags below apply to
        // whichever asset the lookup opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // With no album tag the album heading and text stay hidden, and the stream section stays
        // hidden on a file row.
        select(0, 6);
        assertEquals("First Tone", dialogText(R.id.title_text));
        assertEquals("Tone Band", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertFalse(shows(R.id.album_heading));
        assertFalse(shows(R.id.album_text));
        assertFalse(shows(R.id.shoutcast_heading));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));
    }

    @Test
    public void aRemoteTrackShowsItsTags() {
        open();
        // The key must equal the row's URL exactly, or the lookup finds no tags.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/files/track3.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        select(2, 6);
        assertEquals("Remote Tone", dialogText(R.id.title_text));
        assertEquals("Remote Album", dialogText(R.id.album_text));
        // No artist tag was added for this URL, so the artist line is hidden while the description
        // still shows.
        assertFalse(shows(R.id.artist_text));
        assertTrue(shows(R.id.description_text));
    }

    @Test
    public void aStreamShowsWhatItsServerReports() throws Exception {
        // Port 8000, 64 kbps, at most 8 listeners, with the song title the status line reports.
        MediaServer server = new MediaServer(8000, 64, 8, "Placeholder Tone", Paths.get("stubs/mediaserver/files").toAbsolutePath());
        try (InputStream listener = new URL("http://localhost:8000/stream").openStream();
             TestServer badServer = new TestServer()) {
            // Reading one byte makes sure the server has counted this listener before the lookup
            // asks for the status, giving 1 listener, peak 1, 1 unique.
            listener.read();
            open();
            select(3, 6);
            String lineSep = System.getProperty("line.separator");
            // The row title, a blank line, then the song title from the status line.
            assertEquals("Tone Radio" + lineSep + lineSep + "Placeholder Tone", dialogText(R.id.title_text));
            assertEquals(String.join(lineSep, "Online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                    "Max listeners: 8", "Bitrate: 64 kbps"), dialogText(R.id.shoutcast_text));

            // A server whose page is not a status line: title and description only, and no second fetch.
            // (Robolectric prepares a managed dialog only when it creates it; a device, at every show.)
            activity.removeDialog(2);
            // Row 3 now points at the TestServer, whose /7.html is an HTML page with no status
            // line.
            playlist().items.get(3).uri = badServer.url("/stream");
            select(3, 6);
            assertEquals("Tone Radio", dialogText(R.id.title_text));
            assertFalse(shows(R.id.shoutcast_text));
            assertTrue(shows(R.id.description_text));
            // lastBadHtml keeps the URL whose page failed to parse.
            assertEquals(badServer.url("/stream"), activity.lastBadHtml);
            activity.removeDialog(2);
            select(3, 6);
            // The count stays 1 after a second lookup: the remembered bad URL is not fetched
            // again.
            assertEquals(1, badServer.statusRequests.get());
            assertEquals("Tone Radio", dialogText(R.id.title_text));
        } finally {
            // The try's resources close before this, so the listener has disconnected and the
            // TestServer is stopped before the MediaServer stops.
            server.stop();
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheLookupAndRotationKeepsTheDialog() {
        open();
        // The lookup is still running when the progress dialog is cancelled.
        List<Runnable> running = new ArrayList<>();
        // Tasks are collected instead of run, so the lookup is still pending when the progress
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        activity.onContextItemSelected(entry(1, 6));
        dialog().cancel();
        host.run();
        // The lookup runs only after the cancel, so its result arrives late.
        running.forEach(Runnable::run);
        // Immediate execution is restored so later lookups in this test finish at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.run();
        // The late result is dropped: the task is cleared and no track info is marked as showing.
        assertNull(activity.pendingTask);
        assertFalse(activity.showingTrackInfo);

        select(1, 6);
        assertTrue(activity.showingTrackInfo);
        // Recreating the activity must bring the dialog back with the same track, now on the new
        // activity.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertTrue(dialog().isShowing());
        assertEquals("Second Tone", dialogText(R.id.title_text));
        assertEquals("Another short tone shipped with the app", dialogText(R.id.description_text));
    }
}
