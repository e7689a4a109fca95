package com.Allerio.dirchihaja;

/**
 * Load listener for a single item. It forwards the result to outer and may record the error message.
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
        outer.play(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Any other code leaves outer.lastErrorMessage
        // unchanged.
        if(code == -3 || code == -1) {
            outer.lastErrorMessage = message;
        }
    }
}
