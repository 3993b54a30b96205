package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
class NetworkState
{
    /**
     * The flag is set before registration is attempted and cleared again when it fails, so a failed
     * registration is retried on the next call, and the app keeps counting as online until then.
     */
    private static boolean callbackRegistered = false;
    private static boolean connected = false;

    public static void registerNetworkCallback(Context context)
    {
        try
        {
            if (callbackRegistered)
                return;
            callbackRegistered = true;
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null)
            {
                // Without a ConnectivityManager the device counts as connected.
                connected = true;
                return;
            }
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network)
                {
                    connected = true;
                }

                @Override
                public void onLost(Network network)
                {
                    connected = false;
                }
            });
        }
        catch (Exception e)
        {
            callbackRegistered = false;
        }
    }

    /**
     * Until a callback is registered, this always reports online.
     */
    public static boolean isOnline()
    {
        if (!callbackRegistered)
            return true;
        return connected;
    }
}
