package com.Allerio.dirchihaja;

/**
 * Load listener for a single item. It forwards the result to outer and may record a locality.
 */
final class Audioplayer_1589971508_c5a097480b$16 implements AudioItemLoader.AudioItemLoadListener {
    final Audioplayer_1589971508_c5a097480b outer;
    final AudioItem item;

    Audioplayer_1589971508_c5a097480b$16(Audioplayer_1589971508_c5a097480b outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioItemResult result) {
        Audioplayer_1589971508_c5a097480b.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String locality, int unlockResult) {
        // Only results -3 and -1 store the locality. Any other result leaves outer.locality
        // unchanged.
        if(unlockResult == -3 || unlockResult == -1) {
            outer.locality = locality;
        }
    }
}
