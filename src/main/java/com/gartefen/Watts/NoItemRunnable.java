package com.gartefen.Watts;

import android.widget.Toast;

final class NoItemRunnable
  implements Runnable
{
  final Audio174786 this$0;

  NoItemRunnable(Audio174786 paramAudio174786)
  {
    this$0 = paramAudio174786;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
