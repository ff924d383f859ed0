/*
 * Listens for connectivity broadcasts and pushes the current active network type to registered
 * listeners. initialize registers one receiver instance; each broadcast queries
 * ConnectivityManager again and calls every live listener.
 */
package com.pritelor.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class NetworkService extends BroadcastReceiver {
  private static NetworkService sInstance = null;
  /**
   * Listeners are held weakly so registration does not keep them alive; cleared entries are pruned
   * whenever the list is walked.
   */
  private static final ArrayList<WeakReference<IListener>> sListeners = new ArrayList<WeakReference<IListener>>();

  public interface IListener {
    void onNetworkStatusChanged(int connectionType);
  }

  public static void registerNotify(@NonNull IListener listener) {
    // Walks backwards so remove(i) does not skip the next entry; registering the same listener
    // twice leaves one entry.
    for (int i = sListeners.size(); i-- > 0;) {
      WeakReference<IListener> weak = sListeners.get(i);
      IListener item = weak.get();
      if (item == null) {
        sListeners.remove(i);
      } else if (item == listener) {
        return;
      }
    }
    sListeners.add(new WeakReference<IListener>(listener));
  }

  public static void unregisterNotify(IListener listener) {
    for (int i = sListeners.size(); i-- > 0;) {
      WeakReference<IListener> weak = sListeners.get(i);
      IListener item = weak.get();
      // Removes every entry for this listener as well as any cleared references.
      if (item == null || item == listener) {
        sListeners.remove(i);
      }
    }
  }

  private static void notify(int connectionType) {
    for (int i = sListeners.size(); i-- > 0;) {
      WeakReference<IListener> weak = sListeners.get(i);
      IListener item = weak.get();
      if (item == null) {
        sListeners.remove(i);
      } else {
        item.onNetworkStatusChanged(connectionType);
      }
    }
  }

  public static void initialize(Context context) {
    // Only the first call creates and registers the receiver; later calls with another context do
    // nothing.
    if (sInstance == null) {
      sInstance = new NetworkService();
      IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      context.registerReceiver(sInstance, filter);
    }
  }

  public static int getConnectionType(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNW = cm.getActiveNetworkInfo();
    // Returns -1 when there is no active network, otherwise the ConnectivityManager TYPE_ value of
    // the active one.
    return activeNW == null ? -1 : activeNW.getType();
  }

  public static boolean isWifiNetwork(Context context) {
    return getConnectionType(context) == ConnectivityManager.TYPE_WIFI;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    notify(getConnectionType(context));
  }

}
