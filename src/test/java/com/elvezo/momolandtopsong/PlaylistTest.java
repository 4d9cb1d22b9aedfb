/*
 * Tests the screen's playlist: first and later starts against a saved JSON file of a given age,
 * refresh progress, repeat and shuffle from buttons and menu, sharing, the rows' context menu, and
 * Playlist's own navigation, save, load and expander cancel. savePlaylist writes a list through
 * Playlist.Loader and then edits the JSON text, so a changed first title and timestamp show
 * whether a later start used the file. reopenWithSaved lets the closing screen finish its own save
 * before the file is overwritten and the screen opened again. load sends ACTION_LOAD straight to
 * the manager and reads the status it reports.
 */
package com.elvezo.momolandtopsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The playlist of the screen: first and later starts, refresh, modes, share and the rows' menu,
 * and the rules they rest on.
 */
public class PlaylistTest extends ScreenTestBase {
    /**
     * Name of the playlist file in the app's files directory, read and written by the manager and
     * by these tests.
     */
    private static final String FILE = "Audio358315_playlist.json";

    /**
     * The status the playlist manager reports for this activity's context.
     */
    private PlaylistStatus status() {
        return Audio358315_PlaylistManager.getStatus(activity);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Saves the playlist with one title changed, as if saved the given age ago. */
    private void savePlaylist(long ageMillis) throws IOException {
        savePlaylist(playlist(), ageMillis);
    }

    private void savePlaylist(Playlist playlist, long ageMillis) throws IOException {
        File file = new File(activity.getFilesDir(), FILE);
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            // Writes the list in the loader's JSON form, which the next lines edit as text.
            new Playlist.Loader(playlist).write(out);
        }
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        long timestamp = System.currentTimeMillis() - ageMillis;
        // Two edits: First Tone becomes Saved Title, so a test can tell a loaded file from a new
        // expand, and the first timestamp is set ageMillis before now; e.g. 60 * 60 * 1000 makes
        // the file one hour old.
        Files.write(file.toPath(), json.replace("First Tone", "Saved Title").replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + timestamp).getBytes(StandardCharsets.UTF_8));
    }

    /** Closes the screen, lets it save, then opens it on a saved list of that age. */
    private void reopenWithSaved(long ageMillis) throws IOException {
        // Taken before destroy, so the saved file is built from the list the screen showed.
        Playlist playlist = playlist();
        controller.pause().stop().destroy();
        // Lets the screen's own save finish first; writing the file after it keeps the edit from
        // being overwritten.
        host.run();
        savePlaylist(playlist, ageMillis);
        open();
    }

    @Test
    public void firstStartExpandsTheTracksAndSavesThem() {
        open();
        // With no saved list to load, the start expands the tracks, four of them, and writes them
        // to FILE.
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(activity.getFilesDir(), FILE).exists());
        assertEquals(4, playlist().size());
        assertEquals("Remote Tone", rowTitle(2));
    }

    @Test
    public void laterStartUsesASavedListOfTheDayAndExpandsAnOlderOne() throws IOException {
        open();
        // One hour old: the saved list is used, so row 0 shows the edited title.
        reopenWithSaved(60 * 60 * 1000L);
        assertEquals("Saved Title", rowTitle(0));
        assertEquals(PlaylistStatus.SAVED, status());

        // Two days old: the list is expanded again, so the original title is back.
        reopenWithSaved(2 * 24 * 60 * 60 * 1000L);
        assertEquals("First Tone", rowTitle(0));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void turningTheScreenWhileTheListIsSavedKeepsTheList() {
        open();
        rotateWhileTheManagerSaves();
        assertEquals(4, playlist().size());
        assertEquals("Remote Tone", rowTitle(2));
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpanded() {
        open();
        // While the refresh runs, the menu item carries an action view as progress; host.run()
        // finishes the expand and the view is removed.
        activity.onOptionsItemSelected(option(R.id.refresh));
        assertNotNull(option(R.id.refresh).getActionView());
        host.run();
        assertNull(option(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    private int drawableOf(int id) {
        // Resource id the indicator's drawable was created from, used to tell the repeat icons
        // apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenu() {
        open();
        // Each click on the repeat indicator moves to the next mode, first ONE_TRACK, then
        // ALL_TRACKS, each with its own toast and icon.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        // The menu sets the same mode as the button and checks its own item.
        choose(R.id.repeat_mode_off);
        assertTrue(option(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.OFF, playlist().repeatMode);

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        Playlist playlist = playlist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // Next follows the shuffled order.
        playlist.setCurrentIndex(playlist.items.indexOf(playlist.shuffledItems.get(0)));
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(playlist.shuffledItems.get(1), playlist.getCurrentItem());
        choose(R.id.shuffle_mode_off);
        assertTrue(option(R.id.shuffle_mode_off).isChecked());

        // The modes are kept for the next start.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.RepeatMode.OFF, playlist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
    }

    @Test
    public void shareTellsTheTrackOrTheScreen() {
        open();
        // With no track chosen, the shared text names the screen.
        choose(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Top Songs", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Entry 4 on row 2 shares that track's title and URL.
        select(2, 4);
        assertEquals("Listening to Remote Tone http://localhost:8000/files/track3.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowsContextMenuHoldsTheScreensAndTheRowsEntries() {
        open();
        // Each entry carries the row position, 2, as its item id, and its group id tells which
        // entry it is; all these groups must be present.
        ContextMenuBuilder menu = contextMenu(2);
        HashSet<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            assertEquals(2, menu.getItem(i).getItemId());
        }
        for (int group : new int[]{6, 1, 2, 3, 4, 11, 12, 14, 16, 17, 18}) {
            assertTrue("group " + group, groups.contains(group));
        }
        // Row 0 lacks entry 12 but has entry 14, so the menu differs by row.
        assertNull(entry(0, 12));
        assertNotNull(entry(0, 14));
    }

    /**
     * Builds count tracks named t0.wav, t1.wav and so on, passing the same array for the first
     * three arguments and an empty fourth.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(null);
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        builder.setTracks(files, files, files, new String[0]);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat OFF at the last track, an automatic advance stays put and returns false,
        // while a manual one wraps to 0; previous from 0 wraps back to 2.
        assertFalse(off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(2, off.getCurrentIndex());

        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps the index only on an automatic advance; a manual next still moves on.
        assertTrue(one.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps an automatic advance from the last track back to 0.
        assertTrue(all.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsNewOrder() {
        Playlist playlist = tracks(8, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() must keep the same items; the first next() must then land on shuffledItems'
        // first entry, and with repeat OFF the loop ends when next returns false after the last.
        playlist.shuffle();
        assertEquals(new HashSet<>(playlist.items), new HashSet<>(playlist.shuffledItems));
        ArrayList<AudioItem> visited = new ArrayList<>();
        while (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            visited.add(playlist.getCurrentItem());
        }
        assertEquals(playlist.shuffledItems, visited);
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws IOException {
        // A Host supplies the application context, since this test opens no screen.
        host = new Host();
        Playlist playlist = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        playlist.id = "id";
        playlist.items.get(1).artist = "Artist";
        playlist.setCurrentIndex(1);
        File file = new File(host.app.getFilesDir(), FILE);
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            new Playlist.Loader(playlist).write(out);
        }
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, FILE);
        Playlist loaded = new Playlist(loader, host.app);
        // Equal lists and the kept current index show the round trip, and the loader's timestamp
        // is the save time, within a minute.
        assertEquals(playlist, loaded);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

        // A file that exists but is not JSON must fail with an IOException other than
        // FileNotFoundException, keeping broken distinct from missing.
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        try {
            new Playlist.Loader().load(host.app, FILE);
            throw new AssertionError("a broken file loads");
        } catch (java.io.FileNotFoundException e) {
            throw new AssertionError("a broken file is not missing");
        } catch (IOException expected) {
            // an unreadable file
        }
    }

    /** Loads the saved playlist through the manager with a max age of one day. */
    private PlaylistStatus load(long ageMillis) throws IOException {
        savePlaylist(ageMillis);
        Intent intent = new Intent(Audio358315_PlaylistManager.ACTION_LOAD, null, activity, Audio358315_PlaylistManager.class);
        intent.putExtra(Audio358315_PlaylistManager.EXTRA_FILENAME, FILE);
        // deliver hands the intent to the manager before returning, so status() reads the result
        // of this load.
        host.deliver(intent);
        return status();
    }

    @Test
    public void savedPlaylistIsFreshForADayAndStaleBeforeOrAfter() throws IOException {
        open();
        // 23 hours is within the day and FRESH; 25 hours is STALE, and so is a timestamp one hour
        // in the future.
        assertEquals(PlaylistStatus.FRESH, load(23 * 60 * 60 * 1000L));
        assertEquals(PlaylistStatus.STALE, load(25 * 60 * 60 * 1000L));
        assertEquals(PlaylistStatus.STALE, load(-60 * 60 * 1000L));
        // With the file deleted, the same load must report NOT_FOUND.
        new File(activity.getFilesDir(), FILE).delete();
        Intent intent = Audio358315_PlaylistManager.createLoadIntent(activity, FILE);
        host.deliver(intent);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void cancelStopsAnExpand() {
        // An expander cancelled before it starts expands nothing and yields an empty playlist.
        Playlist.Expander expander = new Playlist.Expander("id", "name");
        expander.cancel();
        expander.expand(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"});
        assertTrue(expander.isCancelled());
        assertEquals(0, expander.toPlaylist().size());

        // The manager's cancel reaches an expand in progress.
        host = new Host();
        Playlist.Expander running = new Playlist.Expander("id", "name");
        // Setting state to EXPANDING and placing the expander in the manager's playlistExpander
        // field gives the manager an expand in progress, which its ACTION_CANCEL must reach.
        running.state = Playlist.Expander.State.EXPANDING;
        ReflectionHelpers.setField(host.service(Audio358315_PlaylistManager.class), "playlistExpander", running);
        host.deliver(new Intent(Audio358315_PlaylistManager.ACTION_CANCEL, null, host.app, Audio358315_PlaylistManager.class));
        assertTrue(running.isCancelled());
    }
}
