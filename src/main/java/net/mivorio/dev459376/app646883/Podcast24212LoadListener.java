/*
 * Loader callback tied to one AudioItem. On success it forwards the metadata to
 * Podcast24212.showTrackInfo. On failure it keeps the error content in the activity's lastBadHtml,
 * but only for codes -3 and -1.
 */
package net.mivorio.dev459376.app646883;

 final class Podcast24212LoadListener implements Loader.LoadListener
{final AudioItem item;
  Podcast24212LoadListener(Podcast24212 activity, AudioItem item){
	super();
	this.activity = activity;
	this.item = item;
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
public final void onLoaded(TrackMetadata metadata)
{
	Podcast24212.showTrackInfo(activity,item,metadata);
}

final Podcast24212 activity;

}
