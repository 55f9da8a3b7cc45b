/*
 * Forwards playback calls to one MediaPlayer and guards position, duration and seeking with the
 * prepared flag. Nothing here sets that flag, so the owner must set it once the player is ready.
 */
package net.mivorio.dev459376.app646883;

import android.media.MediaPlayer;

/**
 * Wraps the service's MediaPlayer and says which controls the current source allows: a live
 * stream cannot seek.
 */
public class PlayerController {

    public enum Action { SEEK_TO }

    final MediaPlayer mediaPlayer;
    private final boolean seekable;
    boolean prepared;

    PlayerController(MediaPlayer mediaPlayer, boolean seekable) {
        this.mediaPlayer = mediaPlayer;
        this.seekable = seekable;
    }

    /** Seeking needs a prepared player and a source that is not a live stream. */
    public boolean supports(Action action) {
        // A seekable source still reports no seeking until prepared is true, and an unseekable one
        // never seeks.
        return action == Action.SEEK_TO && seekable && prepared;
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    int getPosition() {
        // Before preparation the position is -1, while the duration below is 0.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    void release() {
        // reset returns the player to idle before release frees it, and the controller must not be
        // used after this call.
        mediaPlayer.reset();
        mediaPlayer.release();
    }
}
