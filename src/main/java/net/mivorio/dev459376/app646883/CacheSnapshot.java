/*
 * Declares the cache view shared by the list screens: getters and setters keyed by episode uri for
 * an item's status, progress, downloaded flag and file paths, plus one listener for changes.
 */
package net.mivorio.dev459376.app646883;

/**
 * Read and write view of the audio cache, keyed by episode uri. Held by AudioCacheService and
 * AudioCacheMap; the list adapters read it.
 */
public interface CacheSnapshot {
    String getCacheDirPath();

    CacheItem getItem(String path);

    /**
     * The parameter named path is the episode uri here, as in every method. The file location on
     * disk is set separately through setPath.
     */
    void setProgress(String path, int progress);

    void setStatusAndProgress(String path, int progress, CacheItem.CacheStatus status);

    void setPath(String path, String filePath);

    void setStatus(String path, CacheItem.CacheStatus status);

    void setCached(String path, boolean isCached);

    void setListener(StatusListener listener);

    boolean hasItem(String path);

    boolean isCached(String path);

    int getProgress(String path);

    CacheItem.CacheStatus getStatus(String path);

    String getFilePath(String path);

    String getFileName(String path);

    String getTempPath(String path);
}
