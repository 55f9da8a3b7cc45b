/*
 * A single-method callback carrying four tag strings in the order title, album, artist, year.
 */
package net.mivorio.dev459376.app646883;

/**
 * Receives a file's tags; each is null when the file has none or could not be read.
 */
public interface TrackTagsCallback {
    void onTagsLoaded(String title, String album, String artist, String year);
}
