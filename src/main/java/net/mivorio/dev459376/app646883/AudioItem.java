/*
 * Describes one playable track, which travels between screens and the audio service as a
 * Parcelable. Identity is the uri alone: isSameAs and isSame compare uris and treat two null uris
 * as equal, so a changed title or type is still the same track. The type decides how AudioService
 * opens the source: assets through the playlist's asset folder, downloadable types through the
 * cache or the network, and local paths directly.
 */
package net.mivorio.dev459376.app646883;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is the key for the cache and for the audio service: a remote
 * address, a live stream address, a file name under the playlist's asset folder or a local path.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types, as written in the Podcast2421N_track_types arrays.
     */
    public enum Type {
        /** "feed": a podcast RSS feed, expanded into its episodes. */
        FEED("feed"),
        /** "remote": an audio file on a server, streamed or downloaded. */
        REMOTE("remote"),
        /** "asset": an audio file bundled under assets/&lt;folder&gt;/. */
        ASSET("asset"),
        /** "stream": a live (shoutcast) stream: never downloaded. */
        STREAM("stream"),
        /** "file": a local file path, played directly. */
        LOCAL("file");

        /**
         * The text fromValue matches, ignoring case.
         */
        public final String value;

        Type(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown or empty values read as REMOTE.
         */
        public static Type fromValue(String value) {
            // Example: " Stream " is trimmed and matches STREAM; null becomes an empty string and,
            // like an unknown word, falls through to REMOTE.
            for (Type type : values())
                if (type.value.equalsIgnoreCase(value == null ? "" : value.trim()))
                    return type;
            return REMOTE;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String description;
    public String uri;
    /** Date text as given by the feed, for DateParser.parse. */
    public String date;
    /** Length in seconds, 0 = unknown. */
    public int duration;
    /**
     * REMOTE, the same fallback fromValue uses.
     */
    public Type type = Type.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Placeholder for "no item"; its uri is empty, so it is the same as no real track.
     */
    public static AudioItem empty() {
        // Its LOCAL type makes isDownloadable false, so cache checks pass it by.
        return new AudioItem("", "", "", Type.LOCAL);
    }

    /** A remote item that can be streamed or downloaded. */
    public boolean isDownloadable() {
        // STREAM counts here, so code that must not download live streams also checks
        // type.isLiveStream, as AudioService does.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** A local file, played directly. */
    public boolean isLocal() {
        return type == Type.LOCAL;
    }

    /** An asset opened through getAssets().openFd(folder + "/" + uri). */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Two null uris count as the same; a null other never does.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a non-null are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written here and read in createFromParcel in the same order, so both must
        // change together.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(date);
        dest.writeInt(duration);
        // The type goes out as its value text and comes back through fromValue, so unknown text
        // reads back as REMOTE.
        dest.writeString(type.value);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = Type.fromValue(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
