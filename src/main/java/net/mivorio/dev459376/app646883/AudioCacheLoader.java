/*
 * Runs on the IntentService worker thread. It reads the named private file's bytes, unmarshalls
 * them into a Parcel and rebuilds the map through AudioCacheMap.CREATOR. The byte layout must
 * therefore match what AudioCacheSaver writes.
 */
package net.mivorio.dev459376.app646883;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app file named in EXTRA_FILENAME and broadcasts LOADER_LOADED
 * with the map in EXTRA_AUDIO_CACHE, or LOADER_ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as LOADER_LOADED and switches to LOADER_ERROR only if reading throws;
        // the file name goes along either way, so the receiver can tell which cache the reply is
        // about.
        Intent result = new Intent(AudioCacheService.LOADER_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        try {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, read(fileName));
        } catch (IOException | RuntimeException e) {
            // a file that cannot be read back is reported like a failed read
            e.printStackTrace();
            result.setAction(AudioCacheService.LOADER_ERROR);
        }
        sendBroadcast(result);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            SetRingtoneService.copy(openFileInput(fileName), bytes);
        } catch (FileNotFoundException e) {
            // A missing file means nothing has been saved yet, which loads as an empty map instead
            // of an error.
            return new AudioCacheMap();
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = bytes.toByteArray();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is rewound before
            // CREATOR reads the fields.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
