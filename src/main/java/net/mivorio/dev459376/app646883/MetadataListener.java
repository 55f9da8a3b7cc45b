/*
 * Single-method callback that a metadata lookup calls once with its result.
 */
package net.mivorio.dev459376.app646883;

/**
 * Receives the result of a metadata lookup. TrackMetadata.empty() means nothing was found.
 */
public interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
