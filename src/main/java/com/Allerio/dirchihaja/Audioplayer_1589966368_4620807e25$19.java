package com.Allerio.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1589966368_4620807e25$19
    implements Runnable
{

    final Audioplayer_1589966368_4620807e25 activity;

    Audioplayer_1589966368_4620807e25$19(Audioplayer_1589966368_4620807e25 activity)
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
