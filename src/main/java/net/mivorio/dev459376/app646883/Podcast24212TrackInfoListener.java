/*
 * Title and description always come from the item, and shoutcast is always cleared. The
 * getting-metadata dialog is removed and the progress hidden before any field changes, and the
 * view is refreshed only after showingTrackInfo is set.
 */
package net.mivorio.dev459376.app646883;

 /**
  * Fills the activity's track-info fields for one item once the lookup finishes, then opens the
  * track-info dialog.
  */
 final class Podcast24212TrackInfoListener implements TrackInfoListener
{
     final AudioItem item;
     Podcast24212TrackInfoListener(Podcast24212 activity, AudioItem item){
        super();
        this.activity = activity;
        this.item = item;
    }

public final void onTrackInfo(TrackInfo trackInfo)
{
	activity.removeDialog(Podcast24212.DIALOG_GETTING_TRACK_METADATA);
	Podcast24212.hideTrackInfoProgress(activity);
	activity.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null, the same as
    // the refresher's no-metadata path.
    if (trackInfo != null) {
    	activity.trackInfoArtist = trackInfo.artist;
    	activity.trackInfoAlbum = trackInfo.album;
    	activity.trackInfoYear = trackInfo.year;
    } else {
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Podcast24212.resetTrackInfoFields(activity);
    activity.showingTrackInfo = true;
    Podcast24212.refreshTrackInfoView(activity);
    activity.showDialog(Podcast24212.DIALOG_TRACK_INFO);
}

final Podcast24212 activity;
}
