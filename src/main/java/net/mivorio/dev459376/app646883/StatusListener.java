/*
 * Callback for cache status updates, keyed by the episode's uri.
 */
package net.mivorio.dev459376.app646883;

/**
 * Told of every cache status change; path is the episode uri the status belongs to.
 */
public interface StatusListener {
    void onStatusChanged(String path, CacheItem.CacheStatus status);
}
