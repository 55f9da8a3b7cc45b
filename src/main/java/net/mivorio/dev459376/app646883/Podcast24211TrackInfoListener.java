/*
 * Callback for a track-info lookup on one AudioItem. It removes dialog 3 and hides the progress.
 * It then fills the Podcast24211 activity's trackInfo fields: title and description come from the
 * item, and artist, album and year come from the TrackInfo. When the TrackInfo is null those three
 * become empty strings. Finally it sets showingTrackInfo, refreshes the view and shows dialog 2.
 */
package net.mivorio.dev459376.app646883;

 final class Podcast24211TrackInfoListener implements TrackInfoListener
{
     final AudioItem item;
     Podcast24211TrackInfoListener(Podcast24211 podcast24211, AudioItem audioitem){
        super();
        activity = podcast24211;
        item = audioitem;
    }

public final void onTrackInfo(TrackInfo trackinfo)
{
	activity.removeDialog(3);
	Podcast24211.hideTrackInfoProgress(activity);
	activity.trackInfoTitle = item.title;
    if (trackinfo != null) {
    	activity.trackInfoArtist = trackinfo.artist;
    	activity.trackInfoAlbum = trackinfo.album;
    	activity.trackInfoYear = trackinfo.year;
    } else {
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Podcast24211.resetTrackInfoFields(activity);
    activity.showingTrackInfo = true;
    Podcast24211.refreshTrackInfoView(activity);
    activity.showDialog(2);
}

final Podcast24211 activity;
}
