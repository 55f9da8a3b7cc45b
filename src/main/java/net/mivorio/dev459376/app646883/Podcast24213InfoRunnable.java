package net.mivorio.dev459376.app646883;

/**
 * This shows dialog 2 with only the item's title and description, leaving the other track fields
 * blank.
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
        this.podcast.removeDialog(3);
        Podcast24213.clearTrackInfoRequest(this.podcast);
        // Here the dialog is prepared before the fields are assigned, unlike
        // Podcast24213InfoCallback.
        Podcast24213.prepareTrackInfoDialog(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast24213.updateTrackInfo(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
