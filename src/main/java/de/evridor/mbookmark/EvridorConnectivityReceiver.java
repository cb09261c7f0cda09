/*
 * Calls every registered listener's onConnected whenever a connectivity broadcast finds an active,
 * connected network; a lost connection is never reported. The broadcast loop walks a copy of the
 * list, so a listener may add or remove listeners from inside onConnected.
 */
package de.evridor.mbookmark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when a connectivity change leaves the device connected.
 */
public class EvridorConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectionSuccessfulListener {
        void onConnected();
    }

    /**
     * Duplicates are allowed: adding one listener twice makes it fire twice, and remove drops only
     * its first occurrence.
     */
    private final List<ConnectionSuccessfulListener> listeners = new ArrayList<>();

    public void addListener(ConnectionSuccessfulListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionSuccessfulListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                for (ConnectionSuccessfulListener listener : new ArrayList<>(listeners)) {
                    listener.onConnected();
                }
            }
        }
    }
}
