package net.mivorio.dev459376.app646883;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads an audio file's tags in the background for AssetMetadataTask and RemoteMetadataTask and
 * hands them to the listener the screen gave: a TrackTagsCallback gets the tags; a
 * MetadataListener gets TrackMetadata.empty(), since a file has no stream status.
 */
abstract class TagTask<P> extends AsyncTask<P, Void, String[]> implements CancellableTask {

    private final Object listener;

    TagTask(Object listener) {
        this.listener = listener;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @Override
    protected String[] doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing held any more
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (listener instanceof TrackTagsCallback) {
            if (tags == null) {
                tags = new String[4];
            }
            ((TrackTagsCallback) listener).onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else {
            ((MetadataListener) listener).onMetadataLoaded(TrackMetadata.empty());
        }
    }
}
