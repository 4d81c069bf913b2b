package ru.norreno.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Plays the web layer in tests: starts MainActivity, calls plugin methods through the bridge's
 * androidBridge interface as the page's JavaScript does, and reads back what the bridge sends to
 * the page (call results and window events).
 */
public final class WebLayer {
  /**
   * It is static so ids never repeat across WebLayer instances in one run, since answer() tells
   * calls apart only by this id.
   */
  private static int callbackId;
  public final MainActivity activity;

  private WebLayer(MainActivity activity) {
    this.activity = activity;
  }

  public static WebLayer start(Intent intent) {
    // Scripts left from an earlier page would otherwise be found by answer() and events().
    RecordingWebView.scripts.clear();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    idle();
    return new WebLayer(activity);
  }

  public static WebLayer start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Calls a plugin method and waits up to ten seconds for its answer. */
  public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return answer(send(plugin, method, options));
  }

  /** Calls a plugin method without waiting; answer(id) reads its answer later. */
  public String send(String plugin, String method, JSONObject options) throws Exception {
    String id = "test-" + (++callbackId);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", method).put("options", options);
    MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage(message.toString());
    return id;
  }

  public JSONObject answer(String id) throws Exception {
    // Plugins may answer from other threads, so this polls: idle() runs what they posted to the
    // main looper, then it sleeps briefly.
    long deadline = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < deadline) {
      idle();
      for (String script : RecordingWebView.scripts) {
        if (!script.startsWith("window.Capacitor.fromNative(")) continue;
        // 28 is the length of window.Capacitor.fromNative(, and the last character, the closing
        // parenthesis, is cut too.
        JSONObject result = new JSONObject(script.substring(28, script.length() - 1));
        if (id.equals(result.optString("callbackId"))) return result;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("No answer to call " + id);
  }

  /** Waits up to ten seconds for a plugin method running off the main thread to show something. */
  public static <T> T await(java.util.function.Supplier<T> found) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10_000;
    T value;
    // It gives null, not an exception, if nothing shows within ten seconds.
    while ((value = found.get()) == null && System.currentTimeMillis() < deadline) {
      idle();
      Thread.sleep(10);
    }
    return value;
  }

  public JSONObject call(String plugin, String method) throws Exception {
    return call(plugin, method, new JSONObject());
  }

  /** The data of every window event of that name the page received, oldest first. */
  public static List<JSONObject> events(String name) throws JSONException {
    idle();
    List<JSONObject> found = new ArrayList<>();
    String prefix = "window.Capacitor.triggerEvent(\"" + name + "\", \"window\", ";
    for (String script : RecordingWebView.scripts) {
      // What follows the prefix, less the closing parenthesis, is the event's JSON data.
      if (script.startsWith(prefix)) found.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
    }
    return found;
  }
}
