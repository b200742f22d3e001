/*
 * Holds AudioItems in item order and moves a cursor over them in play order. In SEQUENTIAL mode
 * play order equals item order; in SHUFFLE mode positionOf and indexAt map through a shuffled
 * array that is built when first needed. advance and previous apply the repeat mode at both ends
 * of that order. PlaylistExpander builds a new list from resources and feeds, can run off the main
 * thread and can be cancelled. PlaylistLoader saves a built list as JSON and reads it back. Both
 * end in the package-private constructor.
 */
package com.mivorio.dev341420.app419900;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the play cursor (current index), the repeat and shuffle modes,
 * and the channel details of a podcast (name, description, image, author, link).
 * <p>
 * A screen builds its playlist from four parallel string arrays (files, titles, descriptions,
 * track types) with a {@link PlaylistExpander}. When an entry's type is PODCAST_FEED the arrays
 * must be expanded by the screen's playlist manager, which fetches the feed over HTTP, and keeps
 * the result in a JSON file through a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Whether the player starts the list by itself (AUTOMATIC) or waits for the user (MANUAL). */
    public enum PlayTrigger {
        MANUAL,
        AUTOMATIC
    }

    /** Why the cursor moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by every playlist; every shuffle() draws from it.
     */
    private static final Random RANDOM = new Random();

    /** The playlist key, e.g. "Podcast21921/podcast_playlist_12". */
    public String id;
    public String name;
    /** Asset folder of the ASSET tracks: an asset is opened as folder + "/" + url. */
    public String folder;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** Class name of the screen that owns this playlist (its detail screen for podcasts). */
    public String ownerClassName;
    /** A short name contained in the class names of the screens that own this playlist. */
    public String ownerName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Switching to SHUFFLE reuses any existing order of the right length; call shuffle() to get a
     * fresh one.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What the player does with this playlist, as last told by the audio service (Stopped until then). */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * No method here adds or removes items. playOrder() still compares lengths in case the list
     * passed in changes size.
     */
    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order of the item indexes while shuffling; made on first need. */
    private int[] shuffleOrder;

    /**
     * Package-private: playlists come from the expander's build() or the loader's getPlaylist().
     * The list passed in is kept, not copied.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when the arrays name an entry that only the playlist manager can turn into tracks
     * (a podcast feed, fetched over the network), false when the screen can build the list itself.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Scans only as far as the shorter of the two arrays. The files array is used only for its
        // length, since a feed is recognised by its type alone.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isPodcastFeed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screens call this before they compare the service's playlist with their own. A
     * playlist is always built whole in memory (by the expander or the loader), so nothing is
     * left to load.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at this index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for an item whose url is null.
        return item == null ? null : item.url;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Accepts any value, -1 included, with no range check; an invalid index simply means
        // getCurrentItem() returns null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same playlist key: two copies of one screen's list, e.g. before and after a reload. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares only the keys, so lists with the same id but different items count as the same.
        // TextUtils.equals also treats two null ids as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching is left to AudioItem.isSameAs, and the first match wins when a track
            // appears twice.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this URL, or -1. */
    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so indexOfUri(null) finds the first item
            // without a url.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order for SHUFFLE mode. The current track, if any, comes first, so
     * the rest of the list follows it without repeats.
     */
    public void shuffle() {
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each position i takes a uniform pick from 0..i, so every order is equally
        // likely.
        for (int i = size - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track swaps places with whatever came first. For example, order [2, 0, 3, 1]
        // with current index 3 becomes [3, 0, 2, 1].
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < size; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        // Replaces any earlier order; with no items the order is an empty array.
        shuffleOrder = order;
    }

    /**
     * Moves the cursor to the next track in play order; false when there is none. When a track
     * ends (AUTOMATIC) under ONE_TRACK the same track plays again. Past the last track the list
     * starts over under ALL_TRACKS; otherwise there is no next track and the cursor stays.
     */
    public boolean advance(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // Returning true without moving the cursor tells the caller to replay the same track; a
        // MANUAL advance still moves on under ONE_TRACK.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so playback starts at play position 0, which
        // under SHUFFLE is the first index of the shuffled order.
        int position = positionOf(currentIndex) + 1;
        // Example, SEQUENTIAL with 3 items: from index 2, position 3 is past the end. ALL_TRACKS
        // wraps to 0, while OFF and ONE_TRACK return false.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order; false when there is none. Before the
     * first track it goes round to the last under ALL_TRACKS; otherwise the cursor stays.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK has no effect here and behaves like OFF. With no current track the position is
        // -2, so only ALL_TRACKS moves, to the last track.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Where this item index stands in play order, -1 when it is not a valid index. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // In SEQUENTIAL mode, play position and item index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // shuffleOrder maps position to index, so the reverse lookup scans it from the start.
        int[] order = playOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // position has to lie in 0..size-1; both callers derive it from positionOf and wrap it
        // before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        // Rebuilt when it is missing or when its length no longer matches the list. A rebuild puts
        // the current track first.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** The part of the key before its first '/', which names the owning screen family. */
    private static String keyOwner(String id) {
        // For example, "Feed/list_1" gives "Feed". A key without a slash is returned whole, and
        // null gives an empty string.
        if (id == null) {
            return "";
        }
        int slash = id.indexOf('/');
        return slash < 0 ? id : id.substring(0, slash);
    }

    /**
     * Builds a playlist from a screen's four parallel arrays: files, titles, descriptions and
     * track types (AudioItem.TrackType names). A plain entry becomes one item of its type. A
     * PODCAST_FEED entry is an RSS feed URL: it is fetched over HTTP, the channel fills the
     * details still unset (name, description, image, author, link) and each episode with an
     * enclosure becomes a REMOTE_FILE item. The playlist manager runs it on its worker thread and
     * may cancel it from another thread.
     */
    public static class PlaylistExpander {
        /**
         * In milliseconds, for feed requests only.
         */
        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        /** The playlist key; also the asset folder. */
        public String id;
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String ownerClassName;
        public PlayTrigger playTrigger = PlayTrigger.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled in array order, with a feed's episodes inserted where the feed entry stands.
         * build() copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because the manager reads them, and sets cancelled, from
         * another thread while expand runs.
         */
        private volatile boolean started = false;
        private volatile boolean running = false;
        private volatile boolean cancelled = false;
        /**
         * Set only for an error that was not caused by cancel().
         */
        private boolean failed = false;
        /**
         * The feed request in progress, kept so cancel() can disconnect it from another thread;
         * null between fetches.
         */
        private volatile HttpURLConnection connection;

        /** A screen's own expander: the screen owns the playlist unless it names another owner. */
        public PlaylistExpander(Context context) {
            // The calling screen's class becomes the owner; id and name stay null until the caller
            // sets them.
            this.ownerClassName = context.getClass().getName();
        }

        /** The manager's expander, for the playlist with this key and name. */
        public PlaylistExpander(String id, String name) {
            // ownerClassName stays null on this path, so build() derives ownerName from the key.
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four string-array resources; see {@link #expand}. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            // A missing resource id makes getStringArray throw before expansion begins, so started
            // and running are never set.
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds the tracks of the four parallel arrays (titles and descriptions may be shorter).
         * A failure (an unknown track type, a feed that cannot be fetched or read) or a cancel
         * stops it, and build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // cancelled is checked before each entry; an entry already in progress stops at
                // its own checks.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // A trackTypes array shorter than files throws here, and the catch below turns
                    // that into a failed expansion.
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type.isPodcastFeed()) {
                        // The feed's episodes are appended at this point, so they keep the
                        // position of their entry among the other tracks.
                        fetchFeed(files[i]);
                    } else {
                        AudioItem item = new AudioItem();
                        item.url = files[i];
                        item.title = entry(titles, i);
                        item.description = entry(descriptions, i);
                        item.type = type;
                        items.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // An error after cancel() is expected, because disconnecting makes the read fail,
                // so it is not recorded as a failure.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                // Cleared in finally, so isRunning() turns false after success, failure and cancel
                // alike.
                running = false;
            }
            // Returns the expander itself so a call to build() can be chained.
            return this;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // The list is copied, so a later expand on this expander does not change a playlist
            // already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            // The key also serves as the asset folder for ASSET tracks.
            playlist.folder = id;
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            // For example, owner "a.b.ShowActivity" gives "ShowActivity"; without an owner class,
            // the part of the key before '/' is used.
            playlist.ownerName = ownerClassName != null
                    ? ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1) : keyOwner(id);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops the expansion, also in the middle of a feed download. */
        public void cancel() {
            // Set before the disconnect, so the expanding thread knows its failed read came from a
            // cancel.
            cancelled = true;
            // Read once into a local, because fetchFeed may set the field to null between the
            // check and the call.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not started. */
        public boolean isPending() {
            // Also false once cancelled, even if expand never ran.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private static String entry(String[] array, int index) {
            // Gives null for a missing entry, which is why the title and description arrays may be
            // shorter.
            return array != null && index < array.length ? array[index] : null;
        }

        private void fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancelled check, so a concurrent cancel() either finds this
            // connection or is caught by the check below.
            connection = conn;
            try {
                if (cancelled) {
                    return;
                }
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                int code = conn.getResponseCode();
                // Only 200 is accepted; any other final code, 204 or 206 included, throws and
                // fails the expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = conn.getInputStream();
                try {
                    readFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() no longer reaches a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 document (with the iTunes tags podcasts use). Episodes without an
         * enclosure have nothing to play and are left out. An episode's album is the channel
         * title and its artist the episode's author, else the channel's.
         */
        void readFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Without namespace processing, prefixed names such as "itunes:author" arrive as the
            // literal tag names compared below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            String channelDescription = null;
            String channelLink = null;
            String channelImage = null;
            List<AudioItem> episodes = new ArrayList<>();
            AudioItem episode = null;
            // True inside the channel's <image> element, whose <url> child is taken as the channel
            // image.
            boolean inImage = false;
            // cancelled is checked on every event, so a cancel stops parsing between tags and
            // keeps no partial episodes.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName())) {
                        // An item without an enclosure url is dropped here.
                        if (episode.url != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                // Tags are routed by context: inside an <item> they fill the episode, otherwise
                // they fill channel details. An episode's <title> therefore never replaces the
                // channel title.
                if ("item".equals(tag)) {
                    episode = new AudioItem();
                    episode.type = AudioItem.TrackType.REMOTE_FILE;
                } else if (episode != null) {
                    if ("title".equals(tag)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        episode.description = parser.nextText().trim();
                    } else if ("itunes:summary".equals(tag)) {
                        // The summary fills only an empty description; a <description> that comes
                        // after it still overwrites it.
                        if (episode.description == null) {
                            episode.description = parser.nextText().trim();
                        }
                    } else if ("enclosure".equals(tag)) {
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if ("pubDate".equals(tag)) {
                        episode.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(tag)) {
                        // parseDuration turns unreadable text into 0.
                        episode.duration = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(tag) || "author".equals(tag) || "dc:creator".equals(tag)) {
                        // When an episode has several of these tags, the last one wins.
                        episode.artist = parser.nextText().trim();
                    }
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if (inImage) {
                    if ("url".equals(tag)) {
                        channelImage = parser.nextText().trim();
                    }
                } else if ("title".equals(tag)) {
                    channelTitle = parser.nextText().trim();
                } else if ("description".equals(tag)) {
                    channelDescription = parser.nextText().trim();
                } else if ("link".equals(tag)) {
                    channelLink = parser.nextText().trim();
                } else if ("itunes:author".equals(tag)) {
                    channelAuthor = parser.nextText().trim();
                } else if ("itunes:image".equals(tag)) {
                    // <image><url> and <itunes:image> both set the channel image, and whichever
                    // comes last in the document wins.
                    channelImage = parser.getAttributeValue(null, "href");
                }
            }
            // Applied after the whole document is read, since the channel's own tags may follow
            // its items.
            for (AudioItem item : episodes) {
                item.album = channelTitle;
                if (item.artist == null) {
                    item.artist = channelAuthor;
                }
            }
            items.addAll(episodes);
            // Details already set, by the screen or an earlier feed, are kept; only null ones take
            // the channel's values.
            if (name == null) {
                name = channelTitle;
            }
            if (description == null) {
                description = channelDescription;
            }
            if (imageUrl == null) {
                imageUrl = channelImage;
            }
            if (author == null) {
                author = channelAuthor;
            }
            if (link == null) {
                link = channelLink;
            }
        }

        /** Seconds of an itunes:duration: "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable. */
        static int parseDuration(String text) {
            // Each part multiplies the total so far by 60: "1:02:03" gives (1×60+2)×60+3 = 3723. A
            // blank string fails parseInt and gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files, stamped with the
     * time it was written, so the manager can tell a fresh file from a stale one. The manager
     * cancels it by setting state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because the manager writes CANCELLED from another thread while load or save
         * runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written (System.currentTimeMillis()), known after load. */
        public long timestamp;

        /**
         * Null for a loader made only to load; save() needs a playlist.
         */
        private final Playlist playlist;
        /**
         * The parsed file, kept from load() for getPlaylist().
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, a file
         * that is not a saved playlist an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Checking for a cancel between reads stops a long read early.
                    for (int n = in.read(buffer); n != -1 && state != LoaderState.CANCELLED; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns without an error and leaves json as it was.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // Decoded as UTF-8, the encoding save() writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                // Called only to check that the playlist object exists, so a bad file fails here
                // rather than in getPlaylist.
                json.getJSONObject("playlist");
                // Only LOADING becomes LOADED, so a cancel that arrives after the read loop is not
                // overwritten.
                if (state == LoaderState.LOADING) {
                    state = LoaderState.LOADED;
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so callers can tell a missing file
                // from an unreadable one.
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSONException is not an IOException, so it is wrapped for callers that catch
                // IOException only.
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Needs a successful load() first; before that json is null.
                JSONObject object = json.getJSONObject("playlist");
                JSONArray array = object.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = text(entry, "title");
                    item.url = text(entry, "url");
                    item.description = text(entry, "description");
                    item.artist = text(entry, "artist");
                    item.album = text(entry, "album");
                    item.date = text(entry, "date");
                    // optInt gives 0 when the duration is missing.
                    item.duration = entry.optInt("duration");
                    // An unknown type name makes valueOf throw IllegalArgumentException, which is
                    // reported below as an IOException.
                    item.type = AudioItem.TrackType.valueOf(entry.getString("type"));
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = text(object, "id");
                result.name = text(object, "name");
                result.folder = text(object, "folder");
                result.description = text(object, "description");
                result.imageUrl = text(object, "imageUrl");
                result.author = text(object, "author");
                result.link = text(object, "link");
                result.ownerClassName = text(object, "ownerClassName");
                result.ownerName = text(object, "ownerName");
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                // The cursor is restored exactly as saved, without being checked against the item
                // count.
                result.currentIndex = object.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /** Writes the playlist, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Needs a loader made with a playlist.
            state = LoaderState.SAVING;
            try {
                JSONObject object = new JSONObject();
                // org.json's put drops a key whose value is null, and text() reads a missing key
                // back as null, so null fields round-trip.
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("folder", playlist.folder);
                object.put("description", playlist.description);
                object.put("imageUrl", playlist.imageUrl);
                object.put("author", playlist.author);
                object.put("link", playlist.link);
                object.put("ownerClassName", playlist.ownerClassName);
                object.put("ownerName", playlist.ownerName);
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                // Saved together with the items, so a reloaded list resumes at the same track.
                object.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("url", item.url);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("date", item.date);
                    entry.put("duration", item.duration);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                object.put("items", array);
                // Stamped when the object is built, just before the write, and kept in timestamp
                // for the caller.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("playlist", object);
                // MODE_PRIVATE replaces any existing file of this name rather than appending to
                // it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static String text(JSONObject object, String key) {
            // isNull is true for both a missing key and a JSON null, so either one reads back as
            // null rather than as the text "null".
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}
