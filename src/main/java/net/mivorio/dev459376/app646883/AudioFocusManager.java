/*
 * Wraps AudioManager's focus calls for the music stream. The same listener is used to request and
 * to abandon focus, so the system can match the two. Each call returns true only when the system
 * answers AUDIOFOCUS_REQUEST_GRANTED.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for the audio service, which hears focus changes.
 */
class AudioFocusManager {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusManager(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /** durationHint is one of the AudioManager.AUDIOFOCUS_GAIN* values. */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        // Abandoning needs the listener that requested focus, which is why it is kept.
        return audioManager.abandonAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
