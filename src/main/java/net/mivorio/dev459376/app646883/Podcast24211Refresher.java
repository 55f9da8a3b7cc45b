/*
 * Runnable that shows the Podcast24211 activity's track-info dialog for one AudioItem without
 * looked-up metadata. It removes dialog 3, hides the progress and refreshes the view. It then sets
 * title and description from the item, blanks the other fields, and shows dialog 2.
 */
package net.mivorio.dev459376.app646883;

 final class Podcast24211Refresher implements Runnable
{
     final AudioItem item;
     Podcast24211Refresher(Podcast24211 podcast24211, AudioItem audioitem){
        super();
        activity = podcast24211;
        item = audioitem;
    }

public final void run()
{
	activity.removeDialog(3);
	Podcast24211.hideTrackInfoProgress(activity);
	Podcast24211.refreshTrackInfoView(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Podcast24211.resetTrackInfoFields(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
}

final Podcast24211 activity;
}
