/*
 * Reports loss of connectivity to the rest of the app over EventBus. On each broadcast the
 * receiver checks whether any Wi-Fi or mobile network is connected and available, and only when
 * none is does it post a NoNetworkEvent; regaining a connection posts nothing.
 */
package com.peldafen.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldafen.passenger.events.NoNetworkEvent;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangedReceiver extends BroadcastReceiver {
    public NetworkChangedReceiver() {
    }

    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi and mobile entries count, so a connected network of any other type, such as
        // Ethernet, leaves both flags false and the method returns false. A null list also gives
        // false.
        NetworkInfo[] networkInfoList = connectivityService.getAllNetworkInfo();
        boolean wifi = false;
        boolean mobile = false;

        if (networkInfoList != null)
            for (NetworkInfo current : networkInfoList)
            {
                if (current.getType() == ConnectivityManager.TYPE_WIFI && current.isConnected() && current.isAvailable())
                    wifi = true;

                if (current.getType() == ConnectivityManager.TYPE_MOBILE && current.isConnected() && current.isAvailable())
                    mobile = true;
            }

        return wifi || mobile;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!isNetworkAvailable(context) && context != null) {
            try {
                // A NoClassDefFoundError thrown by the post is printed and swallowed, so onReceive
                // still returns normally.
                EventBus.getDefault().post(new NoNetworkEvent());
            }catch(NoClassDefFoundError error){
                error.printStackTrace();
            }
        }
    }
}
