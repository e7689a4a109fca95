package com.Allerio.dirchihaja;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the platform whether a network is up. The application hands it its context at start.
 */
public final class NetworkUtils
{
    private static Context context;

    private NetworkUtils()
    {
    }

    static void init(Context appContext)
    {
        context = appContext;
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
