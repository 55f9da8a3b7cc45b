package net.mivorio.dev459376.app646883;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState {
        Playing,
        Paused,
        Preparing,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
