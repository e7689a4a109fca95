package com.Allerio.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1589971508_c5a097480b$19 implements Runnable {
    final Audioplayer_1589971508_c5a097480b outer;

    Audioplayer_1589971508_c5a097480b$19(Audioplayer_1589971508_c5a097480b outer) {
        this.outer = outer;
    }

    /**
     * Closes dialog 3 without touching any item fields, then reports the failure in a long toast.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
