/*
 * Callback base for a message queue; only the availability hook must be implemented, and the
 * others do nothing.
 */
package app.cordova;

public abstract class JsMessageListener {
  public abstract void onNativeToJsMessageAvailable(JsMessageQueue queue);

  public void notifyOfFlush(JsMessageQueue queue, boolean fromOnlineEvent) {}

  public void reset() {}
}
