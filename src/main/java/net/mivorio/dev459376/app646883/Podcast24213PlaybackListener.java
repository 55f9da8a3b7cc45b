package net.mivorio.dev459376.app646883;

/**
 * This forwards the metadata loaded for one item back to its Podcast24213, which shows it as
 * track info.
 */
final class Podcast24213PlaybackListener implements Loader.LoadListener {

    final Podcast24213 podcast;

    final AudioItem item;

    Podcast24213PlaybackListener(Podcast24213 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -1:
            case -3:
                this.podcast.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        Podcast24213.showTrackInfo(this.podcast, this.item, result);
    }

}
