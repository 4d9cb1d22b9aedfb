/*
 * Drives the audio screen with Robolectric against the real player service, and checks both the
 * service's state and the views the screen updates. Each test opens the screen, taps a row, runs
 * pending work with host.run and moves the clock with advance before it reads the service's state,
 * position or current item. The helpers open, click, choose, select, text and advance, and the
 * four-row playlist, are inherited from ScreenTestBase.
 */
package com.elvezo.momolandtopsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen bound to the real player service: play, pause, prev and next, seek, stop, and what
 * happens at a track's end or on an error.
 */
public class AudioServiceTest extends ScreenTestBase {

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Running host after each tap lets the work the click started finish before the assertions
     * read any state.
     */
    private void tap(int position) {
        activity.onItemClick(position);
        host.run();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        open();
        tap(1);
        // Row 1 is Second Tone, a 1:30 track; while it plays, pause shows and play is hidden.
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // After 5500 ms the elapsed label reads 0:05, because whole seconds are taken by integer
        // division, and the seek bar, which counts milliseconds, is at 4000 or more.
        advance(5500);
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 4000);
        // The foreground notification carries the track title, and its content intent reopens the
        // screen with fromNotification set.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Second Tone", shadowOf(notification).getContentTitle().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theStartingIntentsTrackPlaysOnceAndNotAgainWhenTheScreenTurns() {
        host = new Host();
        // AutoPlayTrack 1 plays row 1 as the screen starts; after 5 s, turning the screen must not
        // restart it, so the position stays at 5000 or more.
        Intent intent = new Intent(host.app, Audio358315.class).putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Audio358315.class, intent).setup();
        activity = controller.get();
        host.run();
        assertEquals("Second Tone", service().getCurrentItem().title);
        advance(5000);
        rotateWhileTheManagerSaves();
        assertTrue(service().getPosition() >= 5000);
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThemAndComingBackBindsAgain() {
        host = new Host();
        // Stopping the screen before the services connect must unbind both connections; reflection
        // reads the private fields by these names, so renaming them breaks this test.
        controller = Robolectric.buildActivity(Audio358315.class).create().start().stop();
        for (String name : new String[]{"playerConnection", "cacheConnection"}) {
            ServiceConnection connection = ReflectionHelpers.getField(controller.get(), name);
            assertTrue(name, shadowOf(host.app).getUnboundServiceConnections().contains(connection));
            assertFalse(name, shadowOf(host.app).getBoundServiceConnections().contains(connection));
        }
        // Restarting binds the player connection again.
        controller.restart();
        ServiceConnection player = ReflectionHelpers.getField(controller.get(), "playerConnection");
        assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(player));
    }

    @Test
    public void pauseAndPlayButtonsPauseAndResume() {
        open();
        tap(0);
        advance(3000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View elapsed = activity.findViewById(R.id.time_current);
        // While paused, the elapsed label blinks: its visibility after 600 ms and after another
        // 500 ms differ.
        advance(600);
        int first = elapsed.getVisibility();
        advance(500);
        assertTrue(first != elapsed.getVisibility());
        // Resuming keeps the 3000 ms position and shows the label steadily again.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertTrue(service().getPosition() >= 3000);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void prevAndNextPlayTheNeighbours() {
        open();
        tap(0);
        // From row 0, next plays Second Tone; two prev taps go back to row 0 and then wrap round
        // to Tone Radio.
        click(R.id.next);
        assertEquals("Second Tone", service().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone Radio", service().getCurrentItem().title);

        // On another playlist the buttons only move this list's selection.
        Playlist other = new Playlist.Builder(activity).build();
        other.id = "other";
        service().setPlaylist(other);
        int before = playlist().getCurrentIndex();
        click(R.id.next);
        // With four rows the selection moves by one modulo 4, so index 3 goes to 0, while the
        // service keeps playing Tone Radio.
        assertEquals((before + 1) % 4, playlist().getCurrentIndex());
        assertEquals("Tone Radio", service().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A drag made by the user to 60000 ms seeks the service there, and the elapsed label reads
        // 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        advance(100);
        assertTrue(service().getPosition() >= 60000);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void stopReturnsTheScreenToNoTrack() {
        open();
        tap(0);
        // The stop menu item stops the service and resets the title to the no-track text and the
        // time to 0:00.
        choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        tap(1);
        // After playback restarts on row 1, the first select call pauses it, the second leaves it
        // paused, and only the third stops it and clears the title.
        select(1, 16);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        select(0, 17);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        select(1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTrackThatEndsMovesOnAsTheRepeatModeSays() {
        open();
        tap(3);
        // Running one second past the track length makes sure the track's end has been handled;
        // with no repeat mode chosen, the last row's end stops playback.
        advance(Host.TRACK_MILLIS + 1000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());

        choose(R.id.repeat_mode_all);
        // With repeat all, the end of row 3 wraps to row 0, First Tone, and with repeat single
        // that track starts again and keeps playing.
        tap(3);
        advance(Host.TRACK_MILLIS + 1000);
        assertEquals("First Tone", service().getCurrentItem().title);
        assertEquals("First Tone", text(R.id.track_title));

        choose(R.id.repeat_mode_single);
        advance(Host.TRACK_MILLIS + 1000);
        assertEquals("First Tone", service().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        MediaPlayer player = ReflectionHelpers.getField(service(), "player");
        // Firing the error listener on the service's private player field stops playback, and the
        // title then shows the error text formatted with the what and extra codes.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(activity.getString(R.string.error_playback, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO),
                text(R.id.track_title));
    }
}
