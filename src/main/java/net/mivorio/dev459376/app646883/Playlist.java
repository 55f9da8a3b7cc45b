/*
 * Holds an ordered list of AudioItem with a current index and the rules for moving through it, and
 * bundles the two workers that create and persist it. PlaylistBuilder runs on a worker thread: it
 * reads resource arrays, fetches and parses each RSS feed into items, and build() copies the
 * collected state into a new Playlist. PlaylistStore writes a Playlist as JSON to a private file
 * and reads it back, but turns the JSON into a Playlist only when getPlaylist is called. Both
 * workers expose pending, running and cancel state that another thread can poll or set while the
 * work runs.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks a podcast screen shows and the audio service plays, with the current index. Built by
 * PlaylistBuilder from the four resource arrays (expanding feeds), kept on disk by PlaylistStore.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum AddMode { MANUAL }

    public enum PlaylistSource { MANUAL }

    /**
     * One Random is shared by every playlist and used only for shuffle navigation.
     */
    private static final Random random = new Random();

    /**
     * The constructor keeps the caller's list as given; build and fromJson each pass a list that
     * nothing else holds.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no track is selected, so getCurrentItem returns null until an index is set.
     */
    private int currentIndex = -1;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** Asset folder: the part of the id before its first '/'. */
    public String folder;
    public String ownerClassName;
    /** Part of the episode screen's class name; never null. */
    public String ownerName = "";
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String basePath;
    public String defaultTrackType;
    public String playMode;
    public boolean repeatFlag;
    public boolean shuffleFlag;
    public int sortOrder;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check is made here; an out-of-range index makes getCurrentItem and getUri
        // return null.
        currentIndex = index;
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

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even while currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri never matches, and among duplicate uris the first index wins.
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** The same playlist: same id, possibly another instance. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same one.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** This very instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Moves to the previous track; at the start it wraps only when repeating all tracks. */
    public void previous() {
        if (items.isEmpty())
            return;
        // Shuffle picks uniformly and may pick the current track again; it ignores the repeat
        // mode. Otherwise, from index 0 or -1 with repeat other than ALL_TRACKS, the index stays
        // where it is.
        if (playbackOrder == PlaybackOrder.SHUFFLE)
            currentIndex = random.nextInt(items.size());
        else if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = items.size() - 1;
    }

    /** Moves to the next track; at the end it wraps only when repeating all tracks. */
    public void next(AddMode mode) {
        if (items.isEmpty())
            return;
        // Example with 3 items: from 2 with OFF or ONE_TRACK the index stays at 2, and with
        // ALL_TRACKS it wraps to 0. From -1 the first call selects index 0, because -1 < 2.
        if (playbackOrder == PlaybackOrder.SHUFFLE)
            currentIndex = random.nextInt(items.size());
        else if (currentIndex < items.size() - 1)
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = 0;
    }

    /** Called before a screen compares its playlist with the service's; nothing to set up. */
    public static void prepare() {
    }

    /** True when the arrays hold a feed entry with an address, to be expanded by a manager. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // When the arrays differ in length, entries beyond the shorter one are ignored, and a feed
        // entry with an empty address does not count.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.Type.fromValue(types[i]) == AudioItem.Type.FEED && files[i].length() > 0)
                return true;
        return false;
    }

    /**
     * Builds a Playlist from the four resource arrays; each "feed" entry is fetched and replaced
     * by its episodes, and its channel sets the title, description, image, author and link.
     */
    public static class PlaylistBuilder {
        /**
         * A feed fetch waits up to 15 s to connect and 30 s for each read.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        /** Storage name "Podcast2421X/podcast_playlist_..."; becomes the playlist id. */
        public String name;
        public String title;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String basePath;
        public String defaultTrackType;
        public String playMode;
        public boolean repeatFlag;
        public boolean shuffleFlag;
        public int sortOrder;

        /**
         * Items gather across addTracks calls; build copies them, so later additions do not change
         * a playlist that was already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * pending stays true until the first addTracks call, and running is true only while such a
         * call runs; both are read from other threads.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        /**
         * Holds the feed connection that is currently open, so that cancel() on another thread can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descs, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descs), resources.getStringArray(types));
        }

        /** Entries past the end of titles, descs or types get "", "" and "remote". */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            pending = false;
            running = true;
            try {
                // The loop stops at the first failed feed or at cancellation. Items added before
                // that stay in the builder, but build() then returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.fromValue(i < types.length ? types[i] : null);
                    if (type == AudioItem.Type.FEED) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // One unreadable feed marks the whole builder failed, and the
                            // remaining entries are skipped.
                            failed = true;
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        } catch (RuntimeException e) {
                            // cancel() disconnects from another thread; the JDK's connection may then fail this way
                            if (!cancelled)
                                throw e;
                        }
                    } else {
                        // A plain entry takes its title and description from the same position i
                        // in the other arrays.
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descs.length ? descs[i] : "", type));
                    }
                }
            } finally {
                // Resetting in finally keeps isRunning() accurate even when a RuntimeException
                // escapes the loop.
                running = false;
            }
            return this;
        }

        /** Null when a feed could not be read or the builder was cancelled. */
        public Playlist build() {
            if (failed || cancelled)
                return null;
            // The copy keeps this playlist apart from any later changes to the builder's list.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = name;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            // Null modes fall back to OFF and SEQUENTIAL, so a built playlist never has null
            // modes.
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.playbackOrder = playbackOrder != null ? playbackOrder : PlaybackOrder.SEQUENTIAL;
            // Example: "Podcast2421X/podcast_playlist_a" has its slash at 12, so folder and
            // ownerName are "Podcast2421X". A name with no slash, or with one at position 0, gives
            // folder null and ownerName the whole name; a null name gives "".
            int slash = name != null ? name.indexOf('/') : -1;
            playlist.folder = slash > 0 ? name.substring(0, slash) : null;
            playlist.ownerClassName = detailActivityClassName;
            playlist.ownerName = playlist.folder != null ? playlist.folder : (name != null ? name : "");
            playlist.basePath = basePath;
            playlist.defaultTrackType = defaultTrackType;
            playlist.playMode = playMode;
            playlist.repeatFlag = repeatFlag;
            playlist.shuffleFlag = shuffleFlag;
            playlist.sortOrder = sortOrder;
            return playlist;
        }

        public void cancel() {
            // The flag is set before disconnecting, so when the building thread's read then fails
            // it finds cancelled true and does not treat the failure as an error. The local copy
            // keeps the field from turning null between the check and the call.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        private void readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection c = HttpUtils.openConnection(address, null, null, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS);
            // Publishing the connection before the first network read lets cancel() interrupt even
            // the response-code wait.
            connection = c;
            try {
                // Any status other than 200, including other 2xx codes, fails the feed with an
                // IOException.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + address);
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, getName() returns prefixed names such as "itunes:image"
                    // whole, which the tag comparisons in readChannel depend on.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take the charset from the XML declaration.
                    parser.setInput(in, null);
                    readChannel(parser);
                } finally {
                    in.close();
                }
            } finally {
                // The field is cleared before disconnecting, so cancel() no longer reaches a
                // connection that is being closed.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * RSS 2.0 with the itunes tags: channel title, description, image (itunes:image href or
         * image/url), author and link; each item's title, description, pubDate, itunes:duration
         * and enclosure url. Items without an enclosure are skipped.
         */
        private void readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem item = null;
            boolean inImage = false;
            String channelTitle = null;
            // Cancellation is checked before every parser event, so a long feed stops quickly.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag) && item != null) {
                        // Only items whose enclosure gave a non-empty url are kept; the rest are
                        // dropped at their closing tag.
                        if (item.uri != null && item.uri.length() > 0)
                            items.add(item);
                        item = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("item".equals(tag)) {
                    // A new item takes the channel author and title seen so far, so channel tags
                    // placed after the first item do not reach earlier items.
                    item = new AudioItem(null, "", "", AudioItem.Type.REMOTE);
                    item.artist = author;
                    item.album = channelTitle;
                } else if ("enclosure".equals(tag)) {
                    if (item != null)
                        item.uri = parser.getAttributeValue(null, "url");
                } else if ("itunes:image".equals(tag)) {
                    // Only the channel-level itunes:image counts, and it overwrites imageUrl,
                    // while image/url fills it only when it is still null; itunes:image therefore
                    // wins in either order.
                    if (item == null)
                        imageUrl = parser.getAttributeValue(null, "href");
                } else if ("image".equals(tag)) {
                    // An image element inside an item is not treated as the channel image.
                    inImage = item == null;
                } else if ("url".equals(tag)) {
                    if (inImage && imageUrl == null)
                        imageUrl = parser.nextText().trim();
                } else if ("title".equals(tag)) {
                    String text = parser.nextText().trim();
                    if (item != null)
                        item.title = text;
                    else if (!inImage)
                        title = channelTitle = text;
                } else if ("description".equals(tag) || "itunes:summary".equals(tag)) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        // description beats itunes:summary in either order: summary then
                        // description ends with description, while description then summary keeps
                        // description, because summary fills only an empty value.
                        if (item.description.length() == 0 || "description".equals(tag))
                            item.description = text;
                    } else if (!inImage && (description == null || "description".equals(tag))) {
                        description = text;
                    }
                } else if ("pubDate".equals(tag)) {
                    if (item != null)
                        item.date = parser.nextText().trim();
                } else if ("itunes:duration".equals(tag)) {
                    if (item != null)
                        item.duration = parseDuration(parser.nextText());
                } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                    String text = parser.nextText().trim();
                    if (item == null) {
                        author = text;
                    } else {
                        // An item's own author replaces the channel author it was given when it
                        // was created.
                        item.artist = text;
                    }
                } else if ("link".equals(tag)) {
                    String text = parser.nextText().trim();
                    // Links inside the channel image or an item are ignored.
                    if (item == null && !inImage)
                        link = text;
                }
            }
        }

        /** "H:MM:SS", "MM:SS" or plain seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part shifts the total by 60: "1:02:03" gives 1, then 62, then 3723.
                // Fractions are cut per part, so "90.5" gives 90. An empty string splits to [""],
                // which fails to parse, so the result is 0.
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Keeps a playlist as JSON in a file in the app's own storage (Context.openFileOutput).
     */
    public static class PlaylistStore {

        public enum StoreAction { CANCEL }

        /** File modification time, set by load. */
        public long timestamp;
        /** CANCEL asks a running load or save to stop. */
        public volatile StoreAction action;

        /**
         * Set by the constructor for save, or filled lazily from json after load.
         */
        private Playlist playlist;
        /**
         * Raw parsed content kept from load until getPlaylist converts it.
         */
        private JSONObject json;
        private boolean failed;
        private volatile boolean pending = true;
        private volatile boolean running;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException. Unreadable content leaves
         * hasFailed() true.
         */
        public void load(Context context, String file) throws IOException {
            pending = false;
            running = true;
            try {
                File path = context.getFileStreamPath(file);
                // A missing file throws here, before timestamp is set, so timestamp keeps its
                // previous value.
                InputStream in = context.openFileInput(file);
                timestamp = path.lastModified();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked before each 8 KB read. A cancelled load returns with
                    // json left null and failed left false, so getPlaylist then returns null.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; )
                        text.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                try {
                    // The bytes are decoded only after the whole file is read, so multibyte UTF-8
                    // characters split across buffer reads stay intact.
                    json = new JSONObject(text.toString("UTF-8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                running = false;
            }
        }

        /** The playlist read by load, or null. */
        public Playlist getPlaylist(Context context) {
            // The conversion runs once and its result is then cached. A failed conversion leaves
            // playlist null and sets failed, so the next call tries again.
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            pending = false;
            running = true;
            try {
                String text;
                try {
                    text = toJson(playlist).toString();
                } catch (JSONException e) {
                    // Wrapping the JSON error lets callers handle every failure of save as an
                    // IOException.
                    throw new IOException(e);
                }
                // Cancellation is checked once, before the file is opened; after that the write
                // runs to completion. MODE_PRIVATE replaces any existing file of that name.
                if (isCancelled())
                    return;
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return action == StoreAction.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, and fromJson's null defaults then restore
            // the null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("ownerName", playlist.ownerName);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playbackOrder", playlist.playbackOrder.name());
            // Saving the index keeps the selected track across a reload.
            json.put("currentIndex", playlist.currentIndex);
            json.put("basePath", playlist.basePath);
            json.put("defaultTrackType", playlist.defaultTrackType);
            json.put("playMode", playlist.playMode);
            json.put("repeatFlag", playlist.repeatFlag);
            json.put("shuffleFlag", playlist.shuffleFlag);
            json.put("sortOrder", playlist.sortOrder);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("description", item.description);
                o.put("uri", item.uri);
                o.put("date", item.date);
                o.put("duration", item.duration);
                // The type is stored as its string value and turned back by
                // AudioItem.Type.fromValue on load.
                o.put("type", item.type.value);
                array.put(o);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A file without an items array throws here, which makes getPlaylist return null and
            // set failed.
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.fromValue(o.optString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.date = o.optString("date", null);
                // A missing duration reads back as 0.
                item.duration = o.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.ownerName = json.optString("ownerName", "");
            // The stored mode names must match the enum constants exactly.
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
            // A missing index reads back as -1, no track selected.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            playlist.basePath = json.optString("basePath", null);
            playlist.defaultTrackType = json.optString("defaultTrackType", null);
            playlist.playMode = json.optString("playMode", null);
            playlist.repeatFlag = json.optBoolean("repeatFlag");
            playlist.shuffleFlag = json.optBoolean("shuffleFlag");
            playlist.sortOrder = json.optInt("sortOrder");
            return playlist;
        }
    }
}
