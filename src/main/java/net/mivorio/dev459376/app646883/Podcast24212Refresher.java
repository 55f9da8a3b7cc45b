/*
 * Runnable that opens the Podcast24212 activity's DIALOG_TRACK_INFO for one AudioItem without
 * looked-up metadata. It first removes DIALOG_GETTING_TRACK_METADATA, hides the progress and
 * refreshes the view. It then fills title and description from the item and sets artist, album,
 * year and shoutcast to empty strings.
 */
package net.mivorio.dev459376.app646883;

 final class Podcast24212Refresher implements Runnable
{
     final AudioItem item;
     Podcast24212Refresher(Podcast24212 activity, AudioItem item){
        super();
        this.activity = activity;
        this.item = item;
    }

public final void run()
{
	activity.removeDialog(Podcast24212.DIALOG_GETTING_TRACK_METADATA);
	Podcast24212.hideTrackInfoProgress(activity);
	Podcast24212.refreshTrackInfoView(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Podcast24212.resetTrackInfoFields(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(Podcast24212.DIALOG_TRACK_INFO);
}

final Podcast24212 activity;
}
