package ru.norreno.chat;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
  public Network network;
  public final LiveLocationService service;

  public NetworkChangeCallback(LiveLocationService service) {
    this.service = service;
  }

  public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
    // Only a new network with internet access triggers the post; repeated callbacks for the same
    // one are ignored.
    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !network.equals(this.network)) {
      this.network = network;
      // A new network with internet access: retries restart at once and an upload is scheduled.
      service.handler.post(() -> {
        if (!service.destroyed) {
          BackgroundDatabase.getInstance(service).resetRetries();
          service.scheduleUpload();
        }
      });
    }
  }
}
