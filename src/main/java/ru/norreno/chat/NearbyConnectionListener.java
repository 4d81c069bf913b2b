/*
 * Receives Wi-Fi Direct connection info, copies the group state onto the nearby service and starts
 * its server once a group forms. When this device is a client, it connects to the group owner on
 * the service executor. A status event follows every non-null update.
 */
package ru.norreno.chat;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;

public final class NearbyConnectionListener implements WifiP2pManager.ConnectionInfoListener {
  public final NearbyForegroundService service;

  public NearbyConnectionListener(NearbyForegroundService service) {
    this.service = service;
  }

  public final void onConnectionInfoAvailable(WifiP2pInfo info) {
    if (info == null)
      return;
    boolean groupFormed = info.groupFormed;
    service.groupFormed = groupFormed;
    service.groupOwner = info.isGroupOwner;
    service.groupOwnerAddress = info.groupOwnerAddress;
    if (groupFormed) {
      service.startServer();
      if (!service.groupOwner) {
        InetAddress address = service.groupOwnerAddress;
        // compareAndSet lets only one connect attempt start while connecting is true.
        if (address != null && service.connecting.compareAndSet(false, true)) {
          service.executor.execute(() -> service.connectTo(address));
        }
      }
    }
    NearbyForegroundService.dispatchEvent("connection", service.buildStatus());
  }
}
