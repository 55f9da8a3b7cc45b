/*
 * Runs on the activity's behalf to close the progress dialog and open the track info dialog, with
 * the title and description taken from the item and the artist, album, year and shoutcast fields
 * blanked.
 */
package net.mivorio.dev459376.app646883;

/**
 * This shows the track info dialog with only the item's title and description, leaving the other
 * track fields blank.
 */
final class Podcast24213InfoRunnable implements Runnable {

    final Podcast24213 podcast;

    final AudioItem item;

    Podcast24213InfoRunnable(Podcast24213 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast24213.DIALOG_GETTING_TRACK_INFO);
        Podcast24213.clearTrackInfoRequest(this.podcast);
        // This runs before the fields below are assigned, so it works with whatever track info the
        // activity held before.
        Podcast24213.prepareTrackInfoDialog(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast24213.resetTrackInfoScroll(this.podcast);
        // The flag is set before showDialog, so the dialog is marked as showing by the time it is
        // created.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast24213.DIALOG_TRACK_INFO);
    }
}
