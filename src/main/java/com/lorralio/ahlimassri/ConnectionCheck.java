package com.lorralio.ahlimassri;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected active network. AudioApplication hands it the application
 * context when the process starts.
 */
public final class ConnectionCheck {

    private static Context context;

    private ConnectionCheck() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }
}
