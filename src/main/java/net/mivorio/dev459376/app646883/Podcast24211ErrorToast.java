/*
 * Runnable that removes dialog 3 from the Podcast24211 activity and shows a long toast saying
 * track info could not be fetched.
 */
package net.mivorio.dev459376.app646883;

import android.widget.Toast;

 final class Podcast24211ErrorToast implements Runnable
{
     Podcast24211ErrorToast(Podcast24211 podcast24211){
      super();
      activity = podcast24211;
  }

public final void run()
{
	activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Podcast24211 activity;
}
