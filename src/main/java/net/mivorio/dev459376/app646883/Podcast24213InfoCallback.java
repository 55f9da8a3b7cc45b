package net.mivorio.dev459376.app646883;

/**
 * This fills the track info fields for one item from a lookup result and then shows the track
 * info dialog.
 */
final class Podcast24213InfoCallback implements TrackInfoListener {

    final AudioItem item;

    final Podcast24213 podcast;

    Podcast24213InfoCallback(Podcast24213 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(Podcast24213.DIALOG_GETTING_TRACK_INFO);
        Podcast24213.clearTrackInfoRequest(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of keeping the previous track's
        // values.
        if(info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The fields are all set before resetTrackInfoScroll and prepareTrackInfoDialog, so the
        // dialog is built from this item's values.
        Podcast24213.resetTrackInfoScroll(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast24213.prepareTrackInfoDialog(this.podcast);
        this.podcast.showDialog(Podcast24213.DIALOG_TRACK_INFO);
    }

}
