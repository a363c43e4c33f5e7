package com.welreno.tango.player.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

/**
 * Connectivity helper.
 */
public class NetworkUtilities {

    private NetworkUtilities() {
    }

    /**
     * The default network's info: null when there is none; otherwise the caller reads
     * isConnected() and getType() (TYPE_WIFI, TYPE_MOBILE, ...).
     */
    @Nullable
    public static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }
}
