package com.bririvia.gharib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks ConnectivityManager whether the device is online. A page hands it the application
 * context when it is created.
 */
public final class NetworkUtil {
    private static Context context;

    private NetworkUtil() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
