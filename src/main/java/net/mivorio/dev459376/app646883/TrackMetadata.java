/*
 * A mutable status record with one shared empty instance, which callers detect by identity.
 */
package net.mivorio.dev459376.app646883;

/**
 * A live stream's status as its server's status page reports it.
 */
public class TrackMetadata {

    /**
     * Created with every counter at 0 and an empty title; every call to empty() returns this same
     * object.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 0 = the stream is offline. */
    public int streamStatus;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The one "nothing known" value; callers compare with ==.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing; never null.
     */
    public String getStreamTitle() {
        // streamTitle can be set, including to null, from within the package, so the getter maps
        // null to "".
        return streamTitle != null ? streamTitle : "";
    }
}
