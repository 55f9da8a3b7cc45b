/*
 * Runs on the IntentService worker thread. It parcels the map, writes the Parcel's raw bytes over
 * the named private file and announces the outcome by broadcast. AudioCacheLoader rebuilds the map
 * from those same bytes.
 */
package net.mivorio.dev459376.app646883;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap handed over in EXTRA_AUDIO_CACHE to the app file named in
 * EXTRA_FILENAME, then broadcasts SAVER_SAVED or SAVER_ERROR with that file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = AudioCacheService.SAVER_SAVED;
        Parcel parcel = Parcel.obtain();
        try {
            // The map is written with writeToParcel directly, with no class header, which is why
            // the loader reads it back through CREATOR instead of readParcelable.
            cache.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = AudioCacheService.SAVER_ERROR;
        } finally {
            // The Parcel is recycled whether or not the write succeeded.
            parcel.recycle();
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}
