/*
 * Feeds an asset's file descriptor to TagTask's MediaMetadataRetriever, which reads the tags and
 * reports them to the listener or callback it was given. The constructors differ only in the kind
 * of receiver and in whether an AudioItem goes along.
 */
package net.mivorio.dev459376.app646883;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file bundled in the APK.
 */
public class AssetMetadataTask extends TagTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataListener listener) {
        super(listener, null);
    }

    public AssetMetadataTask(TrackTagsCallback callback) {
        super(callback, null);
    }

    /**
     * The item is handed back to the listener with the result.
     */
    public AssetMetadataTask(AudioItem item, TrackMetadataListener listener) {
        super(listener, item);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
