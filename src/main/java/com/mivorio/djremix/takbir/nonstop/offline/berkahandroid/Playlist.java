package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An album's tracks with the play position and the order rules: sequential or shuffled, and
 * repeat off, one track or all tracks. Its id is the album's asset folder, which is also where
 * its asset tracks lie.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a press of next; COMPLETED is the end of a track. */
    public enum AdvanceCause { MANUAL, COMPLETED }

    public enum LoadMode { AUTOMATIC }

    /** The descriptive fields, by name: a build, a save and a reload keep them. */
    private static final String[] METADATA = {"id", "name", "folder", "ownerClassName", "intFilePath",
            "extFilePath", "extDownloadsDir", "currAppDir", "artist", "album", "genre", "imageUrl", "subtitle", "description",
            "options", "category", "baseDir", "author", "link"};

    /**
     * Shared by every playlist and made only by prepare.
     */
    private static Random random;

    public String id;
    public String name;
    public String folder;
    public String ownerClassName;
    public String intFilePath;
    public String extFilePath;
    public String extDownloadsDir;
    public String currAppDir;
    public String artist;
    public String album;
    public String genre;
    public String imageUrl;
    public String subtitle;
    public String description;
    public String options;
    public String category;
    public String baseDir;
    public String author;
    public String link;
    /** The tracks' files, titles, descriptions and types, as built or read. */
    public String[] fileList;
    public String[] titleList;
    public String[] descriptionList;
    public String[] trackTypeList;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order, as item indexes; used in SHUFFLE mode only. */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    /** Makes sure the shared shuffle generator is there before playlists are merged or shuffled. */
    public static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when any track of the album's arrays is on the network, so the list can be refreshed. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A missing type entry is parsed as null.
            AudioItem item = new AudioItem(files[i], "", "", AudioItem.TrackType.parse(i < types.length ? types[i] : null));
            // True at the first remote or non-asset track; empty arrays give false.
            if (item.isRemote() || item.type != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    private void setItems(List<AudioItem> tracks) {
        // Called only on new playlists, so items and the four arrays hold the same tracks in the
        // same order.
        items.addAll(tracks);
        fileList = new String[tracks.size()];
        titleList = new String[tracks.size()];
        descriptionList = new String[tracks.size()];
        trackTypeList = new String[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            fileList[i] = tracks.get(i).uri;
            titleList[i] = tracks.get(i).title;
            descriptionList[i] = tracks.get(i).description;
            trackTypeList[i] = tracks.get(i).type.name();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track to -1 rather than failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when nothing is.
        return index != -1 && index == currentIndex;
    }

    /** The key a track's saved state is kept under: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with this uri wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same album's playlist, whatever its state. */
    public boolean isSameAs(Playlist other) {
        // A null id is never the same, not even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same album with the same tracks in the same places. */
    public boolean isEqualTo(Object other) {
        // True for itself even with a null id, where isSameAs is false.
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when both lists play in one order, so shuffling one shuffles the other. */
    public boolean sharesOrderWith(Playlist other) {
        // The order lists are compared by reference, not by content.
        return other == this || (other != null && other.order == order);
    }

    /** A new random order that starts with the current track. */
    public void shuffle() {
        prepare();
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out and put back first: with 5 tracks and current 2, [0,
            // 1, 3, 4] is shuffled and 2 is put in front. With no current track all tracks are
            // shuffled.
            if (i != currentIndex) {
                newOrder.add(i);
            }
        }
        Collections.shuffle(newOrder, random);
        if (isValidIndex(currentIndex)) {
            newOrder.add(0, currentIndex);
        }
        // Filling the list in place keeps the same object, so playlists sharing it get the new
        // order too.
        order.clear();
        order.addAll(newOrder);
    }

    private int indexAt(int position) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return position;
        }
        // The order is rebuilt whenever its size differs from the track count, as on first use of
        // SHUFFLE.
        if (order.size() != items.size()) {
            shuffle();
        }
        return order.get(position);
    }

    private int positionOf(int index) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return index;
        }
        if (order.size() != items.size()) {
            shuffle();
        }
        return order.indexOf(index);
    }

    /**
     * Moves to the next track in play order and returns its index. A finished track is played
     * again in ONE_TRACK mode; past the last track the list starts over in ALL_TRACKS mode, and
     * otherwise -1 is returned and the position stays.
     */
    public int advance(AdvanceCause cause) {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, advance goes to the first track in play order.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return currentIndex;
        }
        // ONE_TRACK repeats only a COMPLETED track; a MANUAL press still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && cause != AdvanceCause.MANUAL) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        // With 3 tracks in order and current 2, position 3 is past the end: -1 unless ALL_TRACKS,
        // which goes back to 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the track before in play order; at the first track it wraps only in ALL_TRACKS mode. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track this goes to the first position; at the first track it stays there
        // unless ALL_TRACKS wraps to the last.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from an album's track arrays. A screen gives it the album's folder as
     * path; a PlaylistManager gives it the id and name of the playlist it expands, and may cancel it.
     */
    public static class PlaylistExpander extends Playlist {
        public String path;
        /** Tracks to start from, as a playlist's track lists; the added tracks follow them. */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // The name comes from the activity's title; the id stays null, so build uses path as
            // the id.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The playlist's metadata fields as read from the class, so a copy keeps all of them. */
        static void copyMetadata(Playlist from, Playlist to) {
            try {
                for (String field : METADATA) {
                    // Copies each field named in METADATA by reflection.
                    Playlist.class.getField(field).set(to, Playlist.class.getField(field).get(from));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // Start tracks are added once, ahead of the new ones; files is cleared first so the
            // nested call does not add them again.
            if (this.files != null) {
                String[] start = this.files;
                this.files = null;
                addTracks(start, this.titles, this.descriptions, this.trackTypes);
            }
            // The loop follows files: missing titles and descriptions become "", missing types
            // parse from null. A cancel stops it between tracks.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.parse(i < types.length ? types[i] : null)));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            running = false;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Metadata is copied first, so the id and folder set next override the copied ones.
            copyMetadata(this, playlist);
            playlist.id = id != null ? id : path;
            // The folder always equals the id, so asset tracks open under the album's folder.
            playlist.folder = playlist.id;
            playlist.loadMode = loadMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.setItems(tracks);
            // Done is set only after a build that was not cancelled.
            done = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending until addTracks or build first runs.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a private file, with the time it was saved. open
     * reads the file and its time; readPlaylist then builds the playlist from it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        /**
         * The loader made without a playlist serves open and readPlaylist only.
         */
        private final Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the reading; the bytes read so far are still parsed.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                saved = new JSONObject(bytes.toString("UTF-8"));
                timestamp = saved.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            } finally {
                // finish changes the state only while RUNNING, so this sets FAILED just when
                // nothing ended it before, as when an IOException escapes; a cancel stays
                // CANCELLED.
                finish(LoaderState.FAILED);
            }
        }

        private void finish(LoaderState end) {
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }

        /** The playlist read by open, or null when open failed. */
        public Playlist readPlaylist(Context context) {
            // Null when open never parsed a file.
            if (saved == null) {
                return null;
            }
            try {
                JSONObject json = saved.getJSONObject("playlist");
                Playlist result = new Playlist();
                for (String field : METADATA) {
                    // A missing field reads back as null.
                    Playlist.class.getField(field).set(result, json.optString(field, null));
                }
                // An unknown mode name throws IllegalArgumentException, which fails the whole
                // read.
                result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray savedTracks = json.getJSONArray("items");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < savedTracks.length(); i++) {
                    JSONObject track = savedTracks.getJSONObject(i);
                    // Each track must hold all eight keys as strings; one missing fails the whole
                    // read.
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.getString("album");
                    item.artist = track.getString("artist");
                    item.year = track.getString("year");
                    item.imageUrl = track.getString("imageUrl");
                    tracks.add(item);
                }
                result.setItems(tracks);
                // A saved index that no longer fits the tracks becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException | ReflectiveOperationException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                for (String field : METADATA) {
                    // A null field is left out, since put with a null value removes the key;
                    // readPlaylist then reads it back as null.
                    json.put(field, Playlist.class.getField(field).get(playlist));
                }
                json.put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("imageUrl", item.imageUrl));
                }
                json.put("items", tracks);
                // The save time in milliseconds since the epoch, which open reads back.
                timestamp = System.currentTimeMillis();
                // The file holds {"timestamp": ..., "playlist": {...}}, written in one piece after
                // all of it is built.
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", json).toString().getBytes("UTF-8"));
                finish(LoaderState.DONE);
            } catch (JSONException | ReflectiveOperationException e) {
                // JSON and reflection errors come out as IOException, and the state ends FAILED
                // through finally.
                throw new IOException(e);
            } finally {
                finish(LoaderState.FAILED);
            }
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
