package com.Allerio.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1589966368_4620807e25$19
    implements Runnable
{

    final Audioplayer_1589966368_4620807e25 this$0;

    Audioplayer_1589966368_4620807e25$19(Audioplayer_1589966368_4620807e25 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
