package com.Allerio.dirchihaja;

/**
 * What {@link AudioItemLoader} found for an item: the file to play, or null when there is none.
 */
public class AudioItemResult
{
    public final String file;

    public AudioItemResult(String file)
    {
        this.file = file;
    }
}
