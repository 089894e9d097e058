package com.gartefen.Watts;

import android.widget.Toast;

final class NoItemRunnable
  implements Runnable
{
  final Audio174786 activity;

  NoItemRunnable(Audio174786 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
