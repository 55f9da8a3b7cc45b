/*
 * Tracks download state per episode uri. Each key maps to a CacheItem holding whether the file is
 * fully downloaded, its status, its file path and a progress value. Setters that take a status or
 * path create the item if it is missing, while setProgress and setCached skip unknown uris.
 * Getters fall back to CacheItem.empty(), so they never hand out null. The whole map is parcelled
 * entry by entry so it can be written to a file and read back.
 */
package net.mivorio.dev459376.app646883;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache itself: a CacheItem per episode uri. Parcelled whole to AudioCacheSaver and back
 * from AudioCacheLoader. Files live in the app's folder on external storage.
 */
public class AudioCacheMap implements CacheSnapshot, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Hears status changes only; progress, path and downloaded-flag changes are silent.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    private CacheItem getOrCreate(String path) {
        CacheItem item = items.get(path);
        if (item == null) {
            item = new CacheItem();
            items.put(path, item);
        }
        return item;
    }

    /**
     * Setting the same status twice fires one callback: STREAMING then STREAMING again notifies
     * once.
     */
    private void changeStatus(String path, CacheItem item, CacheItem.CacheStatus status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(path, status);
            }
        }
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev459376.app646883/cache").getAbsolutePath();
    }

    @Override
    public CacheItem getItem(String path) {
        CacheItem item = items.get(path);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(String path, int progress) {
        CacheItem item = items.get(path);
        // Only known uris are updated, so progress ticks for an episode that never got a status or
        // path are dropped.
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setStatusAndProgress(String path, int progress, CacheItem.CacheStatus status) {
        CacheItem item = getOrCreate(path);
        item.progress = progress;
        changeStatus(path, item, status);
    }

    @Override
    public void setPath(String path, String filePath) {
        getOrCreate(path).path = filePath;
    }

    @Override
    public void setStatus(String path, CacheItem.CacheStatus status) {
        changeStatus(path, getOrCreate(path), status);
    }

    @Override
    public void setCached(String path, boolean isCached) {
        CacheItem item = items.get(path);
        if (item != null) {
            item.downloaded = isCached;
        }
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(String path) {
        return items.containsKey(path);
    }

    @Override
    public boolean isCached(String path) {
        return getItem(path).downloaded;
    }

    @Override
    public int getProgress(String path) {
        return getItem(path).progress;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String path) {
        return getItem(path).status;
    }

    @Override
    public String getFilePath(String path) {
        return getItem(path).path;
    }

    // the uri's hash keeps episodes with the same file name apart
    @Override
    public String getFileName(String path) {
        return Integer.toHexString(path.hashCode()) + "_" + URLUtil.guessFileName(path, null, null);
    }

    @Override
    public String getTempPath(String path) {
        return new File(getCacheDirPath(), getFileName(path)).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then each entry writes its key, downloaded as 0 or 1, status
        // name, path and progress; createFromParcel reads the same fields in the same order, so
        // both must change together.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the stored size, so a stored count of 0 yields an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem();
                String key = in.readString();
                item.downloaded = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a status name CacheStatus no longer
                // has, which AudioCacheLoader reports as a load error.
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
