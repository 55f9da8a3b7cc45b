/*
 * Runs one worker job per start intent: the job copies the chosen playlist item into the app's
 * external folder for the sound type, registers the copy in the media store and sets the new entry
 * as the device default for that type. Jobs share one single-thread executor, so they run one
 * after another in arrival order. A pending counter, guarded by the service's monitor, lets the
 * last job to finish stop the service. Every outcome is reported as a broadcast, RINGTONE_SET or
 * ERROR.
 */
package net.mivorio.dev459376.app646883;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound. The screens start it with
 * AUDIO_ITEM, AUDIO_FOLDER (the asset folder) and RINGTONE_TYPE (a RingtoneManager type) and hear
 * RINGTONE_SET or ERROR (with ERROR_MESSAGE). The item is copied into the app's sound folder of
 * that type, entered in the media store and made the default sound.
 */
public class SetRingtoneService extends Service {
    static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "net.mivorio.dev459376.app646883.SetRingtoneService.ERROR";

    /**
     * One thread, so two requests that write a file of the same name never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Count of jobs queued or running; incremented on the main thread, decremented on the worker,
     * always under this object's lock.
     */
    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, never bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent carries nothing to set; START_NOT_STICKY keeps the system from recreating
        // the service just to redeliver a null intent.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the item becomes the ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The count rises before the job is queued, so an earlier job that finishes meanwhile
        // cannot see zero and stop the service while this one still waits.
        synchronized (this) {
            pending++;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    setSound(item, folder, type);
                    sendBroadcast(new Intent(RINGTONE_SET));
                } catch (Exception e) {
                    Intent error = new Intent(ERROR);
                    // String.valueOf turns a null exception message into the text "null". The
                    // extra uses AudioCacheService's key, so screens read error text under a
                    // single name.
                    error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error, String.valueOf(e.getMessage())));
                    sendBroadcast(error);
                }
                synchronized (SetRingtoneService.this) {
                    // stopSelf(startId) does nothing if a newer start has come in since. Jobs run
                    // in order, so the job that brings the count to zero holds the latest id.
                    if (--pending == 0) {
                        stopSelf(startId);
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown interrupts nothing and refuses new work; jobs already queued still run.
        executor.shutdown();
        super.onDestroy();
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Live streams and items without a uri are refused; the IOException is caught in run and
        // sent out as ERROR.
        if (item == null || item.uri == null || item.type.isLiveStream()) {
            throw new IOException(getString(R.string.ringtone_no_item));
        }
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Alarm and notification types get their own folders; every other type, including
        // TYPE_ALL, goes to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // getExternalFilesDir returns null when external storage is unavailable, and that also
        // ends in the no-storage error.
        File dir = getExternalFilesDir(dirName);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException(getString(R.string.ringtone_no_storage));
        }
        // A file of the same name left by an earlier request is overwritten.
        File file = new File(dir, name);
        if (item.isDownloadable()) {
            // Bytes land first in a ".part" file and are renamed only after a complete download,
            // so a failed transfer never leaves a file under the final name.
            File temp = new File(dir, name + ".part");
            HttpUtils.downloadToFile(HttpUtils.openConnection(item.uri, null, null, 15000, 30000), temp,
                    new HttpUtils.ProgressListener() {
                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }

                        @Override
                        public void addTotalBytes(long totalBytes) {
                        }
                    });
            if (!temp.renameTo(file)) {
                throw new IOException(file.getPath());
            }
        } else {
            // An asset is read relative to the playlist folder when one is given; for example
            // folder "Podcast24213" and uri "intro.wav" open "Podcast24213/intro.wav". Items that
            // are not assets are opened as local file paths.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(item.uri);
            copy(in, new FileOutputStream(file));
        }

        // The MIME type is guessed from the file extension; when there is no match, audio/mpeg is
        // used.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // scoped storage: the media store owns the file and the bytes go through it
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        } else {
            // Before Q the media store entry points at the private copy by its absolute path, so
            // that file must stay in place.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag for the chosen type is true, and the entry is marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means the media store refused the row.
        if (uri == null) {
            throw new IOException(file.getPath());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the new entry starts empty: the bytes are copied into it and the
            // private copy is deleted, so the store holds the only copy.
            OutputStream out = getContentResolver().openOutputStream(uri);
            if (out == null) {
                throw new IOException(uri.toString());
            }
            copy(new FileInputStream(file), out);
            file.delete();
        }
        // The default is set to the media store uri, not to the file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** Copies in to out and closes both. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        // The finally block closes both streams whether the copy ends normally or throws.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
