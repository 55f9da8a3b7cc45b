/*
 * Answers three cache questions from the external storage state alone. Nothing is stored, so every
 * call reads the current state.
 */
package net.mivorio.dev459376.app646883;

import android.os.Environment;

/**
 * Whether the audio cache, which keeps its files on external storage, can be used.
 */
public class CacheSettings {

    // downloads are allowed: the cache folder can be written
    public static boolean isEnabled() {
        return isExternalStorageAvailable();
    }

    // cached files can be read, so an item keeps its downloaded flag while its file exists
    public static boolean isCachingAllowed() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts here, while isEnabled and isAutoDownloadAllowed need a
        // writable mount.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // queued items may be downloaded again
    public static boolean isAutoDownloadAllowed() {
        return isExternalStorageAvailable();
    }

    /**
     * Only MEDIA_MOUNTED counts, which is the state with both read and write access.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
