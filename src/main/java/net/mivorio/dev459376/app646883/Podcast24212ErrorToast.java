package net.mivorio.dev459376.app646883;

import android.widget.Toast;

 /**
  * Closes the getting-track-info dialog and shows a long toast saying track info could not be
  * fetched.
  */
 final class Podcast24212ErrorToast implements Runnable
{
     Podcast24212ErrorToast(Podcast24212 activity){
      super();
      this.activity = activity;
  }

public final void run()
{
	activity.removeDialog(Podcast24212.DIALOG_GETTING_TRACK_METADATA);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Podcast24212 activity;
}
