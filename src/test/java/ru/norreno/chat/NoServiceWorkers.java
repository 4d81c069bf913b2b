package ru.norreno.chat;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws; the test
 * host runs no service workers, and this controller takes the bridge's client and does nothing.
 */
@Implements(ServiceWorkerController.class)
public class NoServiceWorkers {
  /**
   * Replaces the static accessor, so the bridge gets this inert controller instead of an
   * exception.
   */
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      // The client is accepted and dropped; no service-worker request ever reaches it.
      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {
      }
    };
  }
}
