/*
 * Reads the cache map on the service's worker thread and registers it with AudioCacheService only
 * when the read succeeds. The result starts as LOADED and only a caught exception changes it, so
 * exactly one reply is broadcast per request, after the read has finished.
 */
package com.Allerio.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app-private file FILENAME, registers it with
 * {@link AudioCacheService#registerCache}, and replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first or
            // a missing file would be reported as ERROR.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            result = "ERROR";
        }
        // The action is the fixed prefix plus the result, for example a missing file gives the
        // prefix followed by FILE_NOT_FOUND.
        Intent reply = new Intent("com.Allerio.dirchihaja.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Allerio.dirchihaja.extra.FILENAME", fileName);
        // The request's flag is echoed unchanged, and becomes false when the request did not carry
        // it.
        reply.putExtra("com.Allerio.dirchihaja.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.Allerio.dirchihaja.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
