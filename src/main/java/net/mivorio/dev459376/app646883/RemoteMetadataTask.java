/*
 * Gives TagTask its network source: the inherited background run passes the uri given to execute
 * to setDataSource and then reads the tags from it.
 */
package net.mivorio.dev459376.app646883;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web, given its uri.
 */
public class RemoteMetadataTask extends TagTask<String> {

    /**
     * No item is stored, so a listener given here receives no AudioItem back.
     */
    public RemoteMetadataTask(MetadataListener listener) {
        super(listener, null);
    }

    public RemoteMetadataTask(TrackTagsCallback callback) {
        super(callback, null);
    }

    /**
     * The item is handed back to the listener with the result.
     */
    public RemoteMetadataTask(AudioItem item, TrackMetadataListener listener) {
        super(listener, item);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // This overload takes request headers and reads the uri over the network; the map is
        // empty, so no extra headers are sent.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
