package com.Allerio.dirchihaja;

/**
 * Listener bound to one activity and one item, both captured at construction.
 */
final class Audioplayer_1589966368_4620807e25$16 implements AudioItemLoader.AudioItemLoadListener
{

    final Audioplayer_1589966368_4620807e25 activity;
    final AudioItem item;

    Audioplayer_1589966368_4620807e25$16(Audioplayer_1589966368_4620807e25 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioItemResult result)
    {
        // The result is forwarded together with the item this listener was created for.
        activity.play(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 update the status message. All other codes are ignored.
        if (code == -3 || code == -1)
        {
            activity.statusMessage = message;
        }
    }
}
