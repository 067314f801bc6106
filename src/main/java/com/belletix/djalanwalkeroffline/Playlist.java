/*
 * Models a screen's track list with a current index, shuffle and repeat behaviour, and JSON
 * persistence. Builder assembles the items either directly from string-array resources or by
 * fetching remote .m3u and .pls playlists; build() returns null when that fetch failed or was
 * cancelled. PlaylistFile saves and restores a Playlist as a private JSON file. Builder and
 * PlaylistFile share the LoadState machine, in which CANCELLED is final: moveTo ignores any later
 * state, so a worker finishing after cancel cannot mark itself DONE. next(), previous() and
 * shuffle() share the order array, which is drawn again whenever its length no longer matches the
 * items.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen, the current one among them and the order they play in. Items keep
 * the order of the resource arrays (the order the list shows); in SHUFFLE mode next() and
 * previous() walk a shuffled order of their indexes instead.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the screens get the playlist: AUTOMATIC ones are built or loaded without asking. */
    public enum LoadMode { AUTOMATIC }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum Trigger { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and created lazily by prepare(); shuffle() calls prepare() first, so
     * random is never null there.
     */
    private static Random random;

    public String id;
    public String title;
    /** The assets folder of the ASSET tracks; null or "" when they lie at the top. */
    public String folder;
    public String category;
    public String description;
    public long timestamp;
    public JSONObject extras;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The screen that shows this playlist, opened from the playback notification. */
    public String activityClassName;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex refuses any other value outside 0..size-1.
     */
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; null until first shuffled. */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Makes the random source that shuffle() draws from ready. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when some entry of the arrays is a remote playlist that has to be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        // Each type name must match an AudioItem.Type constant after trimming, or valueOf throws
        // IllegalArgumentException. The loop runs over the count of files, so the types array
        // needs at least as many entries.
        String[] types = resources.getStringArray(typesRes);
        int count = resources.getStringArray(filesRes).length;
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.valueOf(types[i].trim()) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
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

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameTrack; the first match wins, and -1 means none
            // matched.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other out-of-range value is ignored, and the old index is kept.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check stops "no current track" from ever counting as current, even when asked
        // about -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 (the current index kept)
     * past the last track with repeat OFF. Repeat ONE_TRACK keeps the track when it ended by
     * itself; a MANUAL move goes on and, like ALL_TRACKS, wraps round to the first.
     */
    public int next(Trigger trigger) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && trigger != Trigger.MANUAL && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] playOrder = playOrder();
        // positionOf gives -1 when nothing is current, so adding 1 starts at position 0 and next()
        // picks the first track in play order. With 3 items in sequential order and current 2,
        // position 3 reaches the end: OFF returns -1, and the other modes wrap to 0.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        // In shuffle mode the position is mapped back to an item index through the order; for
        // example, order {2,0,1} at position 1 gives item 0.
        currentIndex = playOrder == null ? position : playOrder[position];
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index; from no current track that
     * is the last one. Before the first track it wraps round to the last, except with repeat OFF,
     * which returns -1 and keeps the current index.
     */
    public int previous() {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        // With 3 items in sequential order and current 0, position becomes -1: OFF returns -1, and
        // the other modes wrap to position 2.
        position = (position == -1 ? n : position) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = n - 1;
        }
        currentIndex = playOrder == null ? position : playOrder[position];
        return currentIndex;
    }

    /**
     * Draws a new play order. The current track leads it, so every other track plays once before
     * the order comes round again.
     */
    public void shuffle() {
        prepare();
        int n = items.size();
        int[] shuffled = new int[n];
        for (int i = 0; i < n; i++) {
            shuffled[i] = i;
        }
        // Fisher–Yates: each step swaps slot i with a random slot in 0..i, giving every
        // permutation equal odds.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // Swapping the current index into slot 0 leaves the rest in random order. With current 3
        // and the draw {1,3,0,2}, 3 sits at position 1, so the order becomes {3,1,0,2}.
        if (isValidIndex(currentIndex)) {
            int position = positionOf(shuffled, currentIndex);
            shuffled[position] = shuffled[0];
            shuffled[0] = currentIndex;
        }
        order = shuffled;
    }

    /** Null (the items' own order) unless in SHUFFLE mode; shuffles first when never shuffled. */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // An order whose length differs from the item count is drawn again, so every index it
        // yields is valid.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int[] playOrder, int index) {
        if (playOrder == null) {
            // In sequential order a track's position is its own index.
            return isValidIndex(index) ? index : -1;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Same tracks in the same shuffled order (or both never shuffled). */
    public boolean sharesOrderWith(Playlist other) {
        return other == this || (contentEquals(other) && Arrays.equals(order, other.order));
    }

    /** The same playlist (by id), whatever its tracks; false for null. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so two lists with different tracks but the same id count as the same;
        // a null id matches only the same instance.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same tracks in the same order; false for null. */
    public boolean contentEquals(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("category", category);
        json.put("description", description);
        json.put("timestamp", timestamp);
        json.put("extras", extras);
        // org.json's put removes the key when the value is null, and text() reads an absent key
        // back as null, so null enums round-trip.
        json.put("loadMode", loadMode == null ? null : loadMode.name());
        json.put("shuffleMode", shuffleMode == null ? null : shuffleMode.name());
        json.put("repeatMode", repeatMode == null ? null : repeatMode.name());
        json.put("activityClassName", activityClassName);
        // Saved as it is; on load, setCurrentIndex drops it if it no longer fits the tracks.
        json.put("currentIndex", currentIndex);
        // Only an order that was drawn is saved; fromJson takes it back only when its length
        // matches the track count.
        if (order != null) {
            JSONArray orderJson = new JSONArray();
            for (int index : order) {
                orderJson.put(index);
            }
            json.put("order", orderJson);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("type", item.type == null ? null : item.type.name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // An unknown type name throws IllegalArgumentException, which PlaylistFile.read turns
            // into the FAILED state.
            String type = text(track, "type");
            AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                    type == null ? null : AudioItem.Type.valueOf(type));
            item.album = text(track, "album");
            item.artist = text(track, "artist");
            item.year = text(track, "year");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = text(json, "id");
        playlist.title = text(json, "title");
        playlist.folder = text(json, "folder");
        playlist.category = text(json, "category");
        playlist.description = text(json, "description");
        // optLong gives 0 when timestamp is missing.
        playlist.timestamp = json.optLong("timestamp");
        playlist.extras = json.optJSONObject("extras");
        String mode = text(json, "loadMode");
        playlist.loadMode = mode == null ? null : LoadMode.valueOf(mode);
        mode = text(json, "shuffleMode");
        playlist.shuffleMode = mode == null ? null : ShuffleMode.valueOf(mode);
        mode = text(json, "repeatMode");
        playlist.repeatMode = mode == null ? null : RepeatMode.valueOf(mode);
        playlist.activityClassName = text(json, "activityClassName");
        // A missing index becomes -1, and setCurrentIndex ignores an out-of-range one, leaving -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        JSONArray orderJson = json.optJSONArray("order");
        if (orderJson != null && orderJson.length() == items.size()) {
            playlist.order = new int[orderJson.length()];
            for (int i = 0; i < playlist.order.length; i++) {
                // A non-numeric entry throws JSONException, so read() marks the file FAILED.
                playlist.order[i] = orderJson.getInt(i);
            }
        }
        return playlist;
    }

    /** The string under key, or null when absent (optString would give ""). */
    private static String text(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Makes playlists. Builder(Context) is for a screen building its own from the resource
     * arrays; Builder(id, title) is for a playlist manager rebuilding one, expanding the remote
     * playlists among the entries (addTracks), which may be cancelled from another thread.
     */
    public static class Builder {
        public String key;
        public String title;
        public String folder;
        public String category;
        public String description;
        /**
         * Set when the builder is created, not when build() runs.
         */
        public long timestamp = System.currentTimeMillis();
        public JSONObject extras;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Written by the building thread through moveTo and by cancel() from another thread;
         * volatile lets the fetch loops see a cancel at their next check.
         */
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;
        /**
         * The connection being read, published so cancel() can disconnect it from another thread;
         * null between fetches.
         */
        private volatile URLConnection connection;

        public Builder(Context context) {
        }

        public Builder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** Adds the entries of the four parallel arrays as they are. */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // titles, descriptions and types are indexed by the position in files, so each needs
            // at least as many entries, or the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(entry(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays, each PLAYLIST entry replaced by the tracks
         * of the .m3u or .pls file its URI serves. One failed fetch fails the whole build, and
         * build() then returns null, as it does after cancel().
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Moves from PENDING to RUNNING unless cancel() has already run, in which case the
            // loop below never starts.
            moveTo(PlaylistFile.LoadState.RUNNING);
            try {
                // Checked before each entry, so a cancel takes effect once the current entry's
                // fetch returns.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem entry = entry(files, titles, descriptions, types, i);
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        items.addAll(expand(entry));
                    } else {
                        items.add(entry);
                    }
                }
                // Ignored after cancel(), so build() still sees CANCELLED and returns null.
                moveTo(PlaylistFile.LoadState.DONE);
            } catch (IOException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                // FAILED makes build() return null, even though items fetched before the failure
                // stay in the list.
                moveTo(PlaylistFile.LoadState.FAILED);
            } catch (RuntimeException e) {
                // A fetch cut off by cancel() can fail inside HttpURLConnection unchecked.
                if (!isCancelled()) {
                    // Outside a cancel, the exception escapes with the state left RUNNING.
                    throw e;
                }
            }
            return this;
        }

        private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // Type names are trimmed, so resource entries with surrounding whitespace still match
            // an enum constant.
            return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i].trim()));
        }

        private List<AudioItem> expand(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            URLConnection opened = url.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP playlist: " + entry.uri);
            }
            HttpURLConnection http = (HttpURLConnection) opened;
            // Published before the cancel check below, so a cancel either sees this connection and
            // disconnects it or is caught by that check.
            connection = http;
            List<String> lines = new ArrayList<>();
            try {
                if (isCancelled()) {
                    return new ArrayList<>();
                }
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                // Only 200 is accepted; other 2xx codes fail as well.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + entry.uri);
                }
                // Read as UTF-8 whatever the server declares; blank lines are dropped and the rest
                // are trimmed.
                BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
                for (String line; !isCancelled() && (line = in.readLine()) != null; ) {
                    if (line.trim().length() > 0) {
                        lines.add(line.trim());
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach this finished
                // connection.
                connection = null;
                http.disconnect();
            }
            if (isCancelled()) {
                return new ArrayList<>();
            }
            // A first line of [playlist], in any case, marks a PLS file. Everything else,
            // including an empty response, is parsed as M3U, and an empty response gives no
            // tracks.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                return fromPls(lines, url, entry);
            }
            return fromM3u(lines, url, entry);
        }

        /** #EXTINF:length,title lines give the next URI line its length and title. */
        private static List<AudioItem> fromM3u(List<String> lines, URL base, AudioItem entry) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            String length = null;
            String title = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring("#EXTINF:".length());
                    int comma = info.indexOf(',');
                    // The length is the text before the comma, cut at the first whitespace, which
                    // drops attribute lists: "#EXTINF:-1 tvg-id=x,News" gives length "-1" and
                    // title "News".
                    length = (comma < 0 ? info : info.substring(0, comma)).trim().split("\\s")[0];
                    title = comma < 0 ? null : info.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    // Any line not starting with # is a track reference; length and title are
                    // reset, so an #EXTINF applies only to the next track.
                    tracks.add(track(base, line, title, length, entry));
                    length = null;
                    title = null;
                }
            }
            return tracks;
        }

        /** FileN=, TitleN= and LengthN= keys, in the order of N. */
        private static List<AudioItem> fromPls(List<String> lines, URL base, AudioItem entry) throws IOException {
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                // A line without '=' gets an empty key and is skipped. Keys are lowercased, so
                // File1 and FILE1 both count.
                String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(Locale.US);
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field == -1) {
                    continue;
                }
                // The number follows a prefix of 4, 5 or 6 characters ("file", "title", "length"):
                // "title12" gives "12". Keys such as numberofentries or version never reach this
                // line.
                String number = key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                if (!number.matches("\\d+")) {
                    continue;
                }
                // Grouping by N in a TreeMap emits the tracks in numeric order, File2 before
                // File10, whatever order the lines come in.
                String[] values = entries.get(Integer.valueOf(number));
                if (values == null) {
                    values = new String[3];
                    entries.put(Integer.valueOf(number), values);
                }
                // A repeated key for the same N overwrites the earlier value.
                values[field] = line.substring(equals + 1).trim();
            }
            List<AudioItem> tracks = new ArrayList<>();
            for (String[] values : entries.values()) {
                // A number with a Title or Length but no File produces no track.
                if (values[0] != null) {
                    tracks.add(track(base, values[0], values[1], values[2], entry));
                }
            }
            return tracks;
        }

        /**
         * A track with a positive length is a FILE; -1 (the live-stream mark of both formats), 0 or
         * no length make a STREAM. Without a title of its own it takes the entry's.
         */
        private static AudioItem track(URL base, String reference, String title, String length, AudioItem entry) throws IOException {
            double seconds;
            try {
                // An unparsable length such as "abc" counts as -1 and makes a STREAM.
                seconds = length == null ? -1 : Double.parseDouble(length);
            } catch (NumberFormatException e) {
                seconds = -1;
            }
            // Relative references resolve against the playlist's own URL, so a bare file name
            // lands in the playlist's directory. A reference that cannot form a URL throws
            // MalformedURLException, an IOException that fails the build.
            return new AudioItem(new URL(base, reference).toString(),
                    title == null || title.length() == 0 ? entry.title : title,
                    entry.description,
                    seconds > 0 ? AudioItem.Type.FILE : AudioItem.Type.STREAM);
        }

        private synchronized void moveTo(PlaylistFile.LoadState next) {
            // CANCELLED is final: once set, no later moveTo can change it.
            if (state != PlaylistFile.LoadState.CANCELLED) {
                state = next;
            }
        }

        /** Stops a running addTracks: no more fetching, and a fetch under way is cut off. */
        public void cancel() {
            // Set under the same lock as moveTo, so a moveTo running at the same time cannot
            // overwrite the cancel.
            synchronized (this) {
                state = PlaylistFile.LoadState.CANCELLED;
            }
            // Read once into a local because the builder thread may clear the field at any moment.
            // Disconnecting makes a blocked read fail, which addTracks treats as cancellation.
            URLConnection current = connection;
            if (current instanceof HttpURLConnection) {
                ((HttpURLConnection) current).disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        /** The playlist, or null when addTracks failed or was cancelled. */
        public Playlist build() {
            // Any other state, including PENDING when addTracks never ran, builds from the items
            // gathered so far.
            if (state == PlaylistFile.LoadState.FAILED || state == PlaylistFile.LoadState.CANCELLED) {
                return null;
            }
            // Copying the items keeps later additions to the builder out of playlists already
            // built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = key;
            playlist.title = title;
            playlist.folder = folder;
            playlist.category = category;
            playlist.description = description;
            playlist.timestamp = timestamp;
            playlist.extras = extras;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in an app-private file. The managers cancel a read or write from
     * another thread by setting state to CANCELLED; the work stops at its next chunk.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so the loop conditions in read and write see a cancel set on another thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved (ms), set by read and write. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist; a missing file throws FileNotFoundException. Content that is not a
         * saved playlist leaves it failed (hasFailed) without throwing.
         */
        public void read(Context context, String fileName) throws IOException {
            moveTo(LoadState.RUNNING);
            StringBuilder text = new StringBuilder();
            // For a missing file openFileInput throws FileNotFoundException, an IOException, which
            // marks the state FAILED and is rethrown.
            try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                // This is the file's modification time, not the time of reading.
                timestamp = context.getFileStreamPath(fileName).lastModified();
                char[] buffer = new char[4096];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
            // A cancelled read keeps the earlier playlist, or null if there was none, and leaves
            // the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                moveTo(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                moveTo(LoadState.FAILED);
            }
        }

        /**
         * Writes the playlist through a side file that replaces the old one only when complete, so
         * a cancelled or failed write leaves the old file; a cancelled one throws
         * InterruptedIOException.
         */
        public void write(Context context, String fileName) throws IOException {
            moveTo(LoadState.RUNNING);
            byte[] data;
            try {
                // Serialized whole before any file is touched, so a JSON failure leaves both the
                // old file and the side file alone.
                data = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            }
            String partName = fileName + ".part";
            File part = context.getFileStreamPath(partName);
            File file = context.getFileStreamPath(fileName);
            try (OutputStream out = context.openFileOutput(partName, Context.MODE_PRIVATE)) {
                // Written in 4096-byte chunks so that a cancel is noticed between them; 10000
                // bytes go out as 4096, 4096 and 1808.
                for (int offset = 0; offset < data.length && !isCancelled(); offset += 4096) {
                    out.write(data, offset, Math.min(4096, data.length - offset));
                }
            } catch (IOException e) {
                part.delete();
                moveTo(LoadState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                part.delete();
                // InterruptedIOException is an IOException, so callers that catch IOException also
                // see cancels; the state stays CANCELLED.
                throw new InterruptedIOException("Writing " + fileName + " was cancelled");
            }
            // If the rename fails, the old file stays and the side file is removed.
            if (!part.renameTo(file)) {
                part.delete();
                moveTo(LoadState.FAILED);
                throw new IOException("Could not replace " + file);
            }
            // Read back from the file, so timestamp matches what a later read() reports.
            timestamp = file.lastModified();
            moveTo(LoadState.DONE);
        }

        /** The playlist read, or null when none was. */
        public Playlist toPlaylist(Context context) {
            // After a failed or cancelled read this is still the playlist from before, if there
            // was one.
            return playlist;
        }

        private synchronized void moveTo(LoadState next) {
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
