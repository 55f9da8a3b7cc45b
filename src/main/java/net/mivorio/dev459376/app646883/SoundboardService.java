/*
 * An AudioService for soundboard clips. onStartCommand matches incoming intent actions and routes
 * them to the base playback methods. A repeated PLAY while a clip is playing first seeks to 0.
 * Audio is tagged as media/music and asks for transient, duckable focus, and the progress, source
 * and lifecycle callbacks do nothing.
 */
package net.mivorio.dev459376.app646883;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    protected final void onSourceChanged(String url) {

    }

    @Override
    protected final void onTrackProgress(String url, long position) {
    }

    @Override
    final int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    final void startPlayback(Intent intent) {
        // All three checks are needed before seekTo(0): the service must be playing, a player must
        // exist, and the player must support SEEK_TO. Only then is the intent passed on to the
        // base implementation.
        if(playbackState == PlaybackState.Playing && player != null && player.supports(PlayerController.Action.SEEK_TO)) {
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    public final String getPlayAction() {
        // This string and the other action getters must match the literals checked in
        // onStartCommand, or the intents they build are dropped.
        return "net.mivorio.dev459376.app646883.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev459376.app646883.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "net.mivorio.dev459376.app646883.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "net.mivorio.dev459376.app646883.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "net.mivorio.dev459376.app646883.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackPrepared() {

    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state becomes Playing before the notification is updated and the player starts. The
        // notification shows the current title followed by the localized playing label in
        // parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and an unrecognised action falls through every branch; both
        // still return START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev459376.app646883.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("net.mivorio.dev459376.app646883.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("net.mivorio.dev459376.app646883.soundboard.action.SKIP".equals(action)) {
                skipTrack();
            } else if ("net.mivorio.dev459376.app646883.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("net.mivorio.dev459376.app646883.soundboard.action.REWIND".equals(action)) {
                rewindTrack();
            } else if ("net.mivorio.dev459376.app646883.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("net.mivorio.dev459376.app646883.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("net.mivorio.dev459376.app646883.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when it is not already held and a focus manager exists.
        // focusState changes only when the request succeeds, so after a refusal the next call
        // tries again.
        if(focusState != AudioFocus.Focused && focusManager != null && focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            focusState = AudioFocus.Focused;
        }
    }
}
