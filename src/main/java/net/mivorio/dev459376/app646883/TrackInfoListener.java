/*
 * A single-method callback that delivers one TrackInfo result.
 */
package net.mivorio.dev459376.app646883;

/**
 * Receives a track's tags; info is null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
