/*
 * Loader callback for one AudioItem. A successful load passes the metadata to
 * Podcast24211.showTrackInfo. An error stores the returned content in the activity's lastBadHtml
 * for codes -3 and -1 only; other codes are ignored.
 */
package net.mivorio.dev459376.app646883;

 final class Podcast24211LoadListener implements Loader.LoadListener
{final AudioItem item;
  Podcast24211LoadListener(Podcast24211 podcast24211, AudioItem audioitem){
	super();
	activity = podcast24211;
	item = audioitem;
}

@Override
public final void onError(String content, int code)
{
    switch (code)
    {
    default:
        break;

    case -3:
    case -1:
    	activity.lastBadHtml = content;
        break;
    }
}

@Override
public final void onLoaded(TrackMetadata trackmetadata)
{
	Podcast24211.showTrackInfo(activity,item,trackmetadata);
}

final Podcast24211 activity;

}
