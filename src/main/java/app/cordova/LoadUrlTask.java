/*
 * Runnable that calls loadUrl with the URL and plugin-recreate flag on the web view's b field.
 * First, when the policy value is positive, it submits the sender task to the thread pool reached
 * through c.
 */
package app.cordova;

import org.apache.cordova.CordovaWebViewImpl;

public final class LoadUrlTask implements Runnable {
  public final CordovaWebViewImpl webView;
  public final int threadPolicy;
  public final ChannelSenderBase task;
  public final String url;
  public final boolean recreatePlugins;

  public LoadUrlTask(CordovaWebViewImpl webView, int threadPolicy, ChannelSenderBase task, String url, boolean recreatePlugins) {
    this.webView = webView;
    this.threadPolicy = threadPolicy;
    this.task = task;
    this.url = url;
    this.recreatePlugins = recreatePlugins;
  }

  @Override
  public void run() {
    // A zero or negative policy skips the pool submission, so only the load runs.
    if (this.threadPolicy > 0) {
      this.webView.c.getThreadPool().execute(this.task);
    }
    webView.b.loadUrl(url, recreatePlugins);
  }
}
