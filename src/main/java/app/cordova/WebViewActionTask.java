/*
 * Runnable that performs one web view action chosen by its code: 0 passes spinner and stop to the
 * plugin manager's k, 1 clears the cache, 2 clears history, and any other value goes back in
 * history.
 */
package app.cordova;

import org.apache.cordova.CoreAndroid;

public final class WebViewActionTask implements Runnable {
  public final int action;
  public final CoreAndroid plugin;

  public WebViewActionTask(CoreAndroid plugin, int action) {
    this.action = action;
    this.plugin = plugin;
  }

  @Override
  public void run() {
    switch (action) {
    case 0:
      plugin.webView.getPluginManager().k("spinner", "stop");
      break;
    case 1:
      plugin.webView.clearCache();
      break;
    case 2:
      plugin.webView.clearHistory();
      break;
    default:
      plugin.webView.backHistory();
      break;
    }
  }
}
