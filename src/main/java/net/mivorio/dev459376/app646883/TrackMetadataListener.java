/*
 * Two-way callback: one method for a lookup's result and one for its failure, each naming the
 * item.
 */
package net.mivorio.dev459376.app646883;

/**
 * Receives the result of a metadata lookup for one item, or the message of its failure.
 */
public interface TrackMetadataListener {
    void onMetadataCompleted(AudioItem item, TrackMetadata metadata);

    void onMetadataError(AudioItem item, String errorMessage);
}
