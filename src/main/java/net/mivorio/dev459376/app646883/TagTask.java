/*
 * Reads tags away from the main thread. A subclass's setDataSource opens the source given to
 * execute, doInBackground extracts four tags, and onPostExecute picks a callback on the main
 * thread by the listener's runtime type. Only the TrackTagsCallback path uses the tags themselves.
 */
package net.mivorio.dev459376.app646883;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads an audio file's tags in the background for AssetMetadataTask and RemoteMetadataTask and
 * hands them to the listener the screen gave: a TrackTagsCallback gets the tags; a
 * MetadataListener or TrackMetadataListener gets TrackMetadata.empty(), since a file has no
 * stream status (a TrackMetadataListener gets the error when the file could not be read).
 */
abstract class TagTask<P> extends AsyncTask<P, Void, String[]> implements CancellableTask {

    /**
     * Typed as Object because three unrelated listener types are accepted; onPostExecute tells
     * them apart with instanceof.
     */
    private final Object listener;
    private final AudioItem item;
    /**
     * Set on the background thread only when the read fails; it is read in onPostExecute exactly
     * when tags is null.
     */
    private String error;

    TagTask(Object listener, AudioItem item) {
        this.listener = listener;
        this.item = item;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @Override
    protected String[] doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is used, so execute must be given at least one.
            setDataSource(retriever, sources[0]);
            // The order title, album, artist, year matches the parameters of
            // TrackTagsCallback.onTagsLoaded.
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (Exception e) {
            e.printStackTrace();
            error = String.valueOf(e.getMessage());
            return null;
        } finally {
            try {
                // The retriever is released on every path, failure included; an exception from
                // release is ignored.
                retriever.release();
            } catch (Exception e) {
                // nothing held any more
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The checks run in order. A listener that is neither of the first two types is cast to
        // MetadataListener.
        if (listener instanceof TrackTagsCallback) {
            if (tags == null) {
                // A failed read still reaches a TrackTagsCallback, as four nulls.
                tags = new String[4];
            }
            ((TrackTagsCallback) listener).onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else if (listener instanceof TrackMetadataListener) {
            if (tags == null) {
                ((TrackMetadataListener) listener).onMetadataError(item, error);
            } else {
                ((TrackMetadataListener) listener).onMetadataCompleted(item, TrackMetadata.empty());
            }
        } else {
            ((MetadataListener) listener).onMetadataLoaded(TrackMetadata.empty());
        }
    }
}
