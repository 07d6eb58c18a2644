/*
 * Forwards network connectivity broadcasts to a static set of observers. registerBroadcastReceiver
 * creates and registers one receiver for the connectivity action, and unregisterBroadcastReceiver
 * removes it. Observers are added and removed separately, and every access to the set holds the
 * class lock. On each matching broadcast the connected network type is looked up once and passed
 * to every observer.
 */
package com.telsarix.enginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.HashSet;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    /**
     * Non-null exactly while the receiver is registered, which makes repeated register or
     * unregister calls do nothing.
     */
    private static ConnectivityChangeReceiver INSTANCE = null;
    private static HashSet<Observer> observerSet = new HashSet<Observer>();

    /** Register broadcast receiver */
    protected static synchronized void registerBroadcastReceiver(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        
        if (INSTANCE != null) {
            return;
        }
        
        INSTANCE = new ConnectivityChangeReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(INSTANCE, intentFilter);
    }

    /** Unregister broadcast receiver */
    protected static synchronized void unregisterBroadcastReceiver(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        
        if (INSTANCE == null) {
            return;
        }
        
        context.unregisterReceiver(INSTANCE);
        INSTANCE = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        
        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        synchronized (ConnectivityChangeReceiver.class) {
            // Skips the network type lookup when no one would receive it.
            if (observerSet.isEmpty()) {
                return;
            }
            
            int networkType = SDKUtils.getConnectedNetworkType(context);
            notify(networkType);
        }
    }

    public static boolean register(Observer observer) {
        if (observer == null) {
            return false;
        }

        synchronized (ConnectivityChangeReceiver.class) {
            // Because this is a HashSet, an observer already present is not added twice, and this
            // returns false.
            return observerSet.add(observer);
        }
    }

    public static boolean remove(Observer observer) {
        if (observer == null) {
            return false;
        }

        synchronized (ConnectivityChangeReceiver.class) {
            if (observerSet.isEmpty()) {
                return false;
            }
            
            return observerSet.remove(observer);
        }
    }

    /** notify network connectivity changes to set of observer with network type. */
    private void notify(int networkType) {
        synchronized (ConnectivityChangeReceiver.class) {
            if (observerSet.isEmpty()) {
                return;
            }

            // Observers run while the class lock is held. update must not call register or remove,
            // because changing the set during this loop makes the iterator throw
            // ConcurrentModificationException.
            for (Observer observer : observerSet) {
                observer.update(networkType);
            }
        }
    }

   
    /** Interface for receive the notify of network connectivity change. */
    public interface Observer {
        void update(int networkType);
    }

}
