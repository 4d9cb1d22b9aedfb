/*
 * Holds one audio screen's tracks with its modes and current position, and moves that position
 * through them. currentIndex always points into items, while next and previous walk playOrder,
 * which is items itself or shuffledItems in shuffle mode, and map each step back with indexOf.
 * Builder makes a playlist from resource arrays, Expander rebuilds the tracks from them in
 * cancellable steps, and Loader saves and restores a playlist as one JSON document. Builder,
 * Expander and copying call shuffle so shuffledItems matches the new items; after Loader.load,
 * playOrder reshuffles once the sizes differ.
 */
package com.elvezo.momolandtopsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The tracks of one audio screen with the current track, the repeat and shuffle modes, and the
 * player's state. Rows show the items in their own order; shuffle mode moves through
 * shuffledItems instead.
 */
public class Playlist {

    /**
     * Read by next only at a track's end; a manual step and previous ignore it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes next and previous walk shuffledItems; the rows keep the order of items either
     * way.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a user's step; AUTOMATIC is the step at a track's end. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String image;
    public String description;
    public String extras;
    public String className;
    /**
     * Null after loading a file saved without one; Builder sets ASSET.
     */
    public Builder.Source source;
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Row order, and the list currentIndex points into.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of items; playOrder rebuilds it when its size no longer matches.
     */
    public ArrayList<AudioItem> shuffledItems = new ArrayList<>();
    /**
     * Not copied, saved or compared, so each new playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 for no track; may hold an out-of-range value after setCurrentIndex or a change of items,
     * which getCurrentIndex reports as -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist a loader read. */
    Playlist(Loader loader, Context context) {
        // Needs loader.playlist set, so a load must have succeeded first; with a null one copyFrom
        // throws NullPointerException.
        copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        image = other.image;
        description = other.description;
        extras = other.extras;
        className = other.className;
        source = other.source;
        folder = other.folder;
        loadMode = other.loadMode;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        // A new list, so adding or removing tracks here leaves the other playlist's list alone;
        // the AudioItem objects themselves are shared.
        items = new ArrayList<>(other.items);
        // Copied raw; an out-of-range value stays hidden behind getCurrentIndex.
        currentIndex = other.currentIndex;
        // The other playlist's shuffled order is not taken; a fresh one is drawn from the copied
        // items.
        shuffle();
    }

    /** True when this screen's track files hold a remote URL, so the list is expanded and refreshed. */
    public static boolean isExpandable(Context context) {
        // The resource array is read again on every call.
        for (String file : context.getResources().getStringArray(R.array.Audio358315_track_files)) {
            String lower = file.toLowerCase(Locale.US);
            // Lower-casing first lets an upper-case scheme match too; one remote entry is enough.
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists keep no state shared between instances, so there is nothing to bring in line
     * before two of them are compared.
     */
    public static void verifyState() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        // Hides a stale index: with three items and currentIndex 5 this returns -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // No range check here; the value is checked each time it is read.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Excludes -1 so a position of -1 never matches the no-track state.
        return index != -1 && getCurrentIndex() == index;
    }

    public AudioItem getCurrentItem() {
        // Null when there is no valid current track.
        return getItem(currentIndex);
    }

    /** The index in items of the row at that position; rows show items in their own order. */
    public int getRealIndex(int position) {
        // Out-of-range positions map to -1.
        return isValidIndex(position) ? position : -1;
    }

    /** A new random order of all items. */
    public void shuffle() {
        // Copies items before shuffling so the row order in items is left as it was.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    private ArrayList<AudioItem> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // In sequential mode shuffledItems is not touched and may lag behind items.
            return items;
        }
        // Rebuilt when the item count changed since the last shuffle, for example after a load; a
        // list of the same count is reused as it is.
        if (shuffledItems == null || shuffledItems.size() != items.size()) {
            shuffle();
        }
        return shuffledItems;
    }

    /**
     * Moves to the next track. A manual step always moves, wrapping at the end. At a track's end
     * ONE_TRACK stays on it, ALL_TRACKS wraps, and OFF stops after the last track (false).
     */
    public boolean next(AdvanceType advanceType) {
        // With no tracks there is nothing to move to, and currentIndex is left alone.
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the index and returns true so the same track plays again; with no
        // current track it falls through and picks the first track in play order.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return true;
        }
        ArrayList<AudioItem> order = playOrder();
        // The current track's slot in play order, or -1 for none so the increment lands on 0;
        // indexOf matches by equals, so of duplicate tracks the first is found.
        int position = getCurrentIndex() == -1 ? -1 : order.indexOf(items.get(currentIndex));
        position++;
        // Example: three items in sequential order with currentIndex 2 gives position 3; an
        // automatic step with OFF returns false and keeps index 2, while ALL_TRACKS or a manual
        // step wraps to 0.
        if (position >= order.size()) {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Maps the play-order slot back to an index in items, which is what currentIndex holds.
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /** Moves to the previous track, wrapping at the start. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        ArrayList<AudioItem> order = playOrder();
        // With no current track position starts at 0, so the next line picks the last track in
        // play order.
        int position = getCurrentIndex() == -1 ? 0 : order.indexOf(items.get(currentIndex));
        // Example: with three tracks, position 0 wraps to 2 and position 2 steps to 1.
        position = position <= 0 ? order.size() - 1 : position - 1;
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /** The same playlist (same id), whatever its tracks or state. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Compares settings and the track list but not image, description, extras, currentIndex,
        // shuffledItems or playerState, so two playlists on different tracks can be equal.
        return EqualsHelper.areEqual(id, other.id) && EqualsHelper.areEqual(name, other.name)
                && EqualsHelper.areEqual(title, other.title) && EqualsHelper.areEqual(className, other.className)
                && source == other.source && EqualsHelper.areEqual(folder, other.folder)
                && loadMode == other.loadMode && shuffleMode == other.shuffleMode
                && repeatMode == other.repeatMode && EqualsHelper.areEqual(items, other.items);
    }

    @Override
    public int hashCode() {
        // Uses only id, which equals also compares, so equal playlists always hash alike.
        return id == null ? 0 : id.hashCode();
    }

    private static ArrayList<AudioItem> makeTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> tracks = new ArrayList<>();
        // One track per file; the files array sets the count.
        for (int i = 0; i < files.length; i++) {
            tracks.add(makeTrack(files, titles, descriptions, types, i));
        }
        return tracks;
    }

    private static AudioItem makeTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // Shorter side arrays are padded: with three files and two titles, the third track gets an
        // empty title and fromName gets null as its type name.
        return new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                AudioItem.Type.fromName(i < types.length ? types[i] : null));
    }

    /**
     * Builds a playlist straight from the track arrays.
     */
    public static class Builder {
        public enum Source { ASSET }

        public String id;
        public Source source = Source.ASSET;
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        /**
         * Replaced whole by setTracks; build without setTracks gives an empty playlist.
         */
        private ArrayList<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = makeTracks(files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            // Copied so a later setTracks does not change playlists already built.
            playlist.items = new ArrayList<>(tracks);
            // Gives shuffledItems the new tracks; name and title stay null.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON: its fields, its tracks and the time it was saved.
     */
    public static class Loader {
        public enum State { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED value written by another thread is seen by the checks in load.
         */
        public volatile State state;
        /**
         * Time of the last write, or the saved time read back by load.
         */
        public long timestamp;
        /**
         * Set by load only when parsing succeeds; read by write and by the Playlist(Loader,
         * Context) constructor.
         */
        Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Overwrites any earlier CANCELLED, so only a cancel made after load has started takes
            // effect.
            state = State.LOADING;
            String text;
            // openFileInput reads from the app's private files and throws FileNotFoundException
            // for a missing name.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per 8 KB chunk; a cancel returns with state CANCELLED and
                    // playlist untouched.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is held in memory and decoded as UTF-8, as write encodes it.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // A null fallback turns absent keys, which is how write stores null fields, back
                // into null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.image = json.optString("image", null);
                loaded.description = json.optString("description", null);
                loaded.extras = json.optString("extras", null);
                loaded.className = json.optString("className", null);
                loaded.folder = json.optString("folder", null);
                loaded.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
                // Required: a missing key throws JSONException and an unknown name throws
                // IllegalArgumentException from valueOf, both turned into an IOException below.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // An absent index means no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs uri and type; title and description may be absent.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                // A file without a timestamp fails as a whole, though its tracks were read.
                timestamp = json.getLong("timestamp");
                // Set even when cancelled during parsing; only the COMPLETED state is withheld
                // then.
                playlist = loaded;
                if (!isCancelled()) {
                    state = State.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // playlist keeps whatever it held before this call.
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so null strings are left out
                // of the file.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("image", playlist.image);
                json.put("description", playlist.description);
                json.put("extras", playlist.extras);
                json.put("className", playlist.className);
                json.put("folder", playlist.folder);
                if (playlist.source != null) {
                    json.put("source", playlist.source.name());
                }
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Saves -1 instead of a stale out-of-range index.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                // Stamped just before writing, so timestamp records this save.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // Raw UTF-8 with no length prefix; load reads the whole file back as one document.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Rebuilds a playlist's tracks from the track arrays, in the manager's worker.
     */
    public static class Expander {
        public enum State { STARTED, EXPANDING, COMPLETED, CANCELLED }

        /**
         * Volatile so cancel from another thread stops the loop in expand.
         */
        public volatile State state = State.STARTED;
        public String title;
        public String image;
        public String description;
        public String extras;
        private final String id;
        private final String name;
        /**
         * Emptied at the start of each expand.
         */
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns itself so a call can chain into toPlaylist; a cancel before the call keeps the
         * earlier tracks, and a cancel midway keeps the tracks made so far with state CANCELLED.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.EXPANDING;
            // Without this a repeated expand would append to the last run's tracks.
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(makeTrack(files, titles, descriptions, types, i));
            }
            // Not reached after a cancel, so COMPLETED means every file became a track.
            state = State.COMPLETED;
            return this;
        }

        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.image = image;
            playlist.description = description;
            playlist.extras = extras;
            // Copied, so a later expand leaves this playlist alone; className, folder and source
            // stay unset.
            playlist.items = new ArrayList<>(tracks);
            playlist.shuffle();
            return playlist;
        }
    }
}
