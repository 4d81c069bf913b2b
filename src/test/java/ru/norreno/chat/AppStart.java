package ru.norreno.chat;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): Robolectric creates the application, then MainActivity with the
 * launch intent given by system properties, and this prints what the web layer receives and the
 * notifications posted. Not a test; surefire runs it only when named with -Dtest=AppStart.
 *
 * <p>start.action, start.data, and start.extras as name=value pairs separated by commas, where a
 * name may end in :boolean or :long (string otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
    String data = System.getProperty("start.data", "");
    if (!data.isEmpty()) intent.setData(Uri.parse(data));
    // An empty property splits into one empty string, which the check below skips. Values cannot
    // contain commas, but splitting at the first '=' lets them contain '='.
    for (String pair : System.getProperty("start.extras", "").split(",")) {
      if (!pair.contains("=")) continue;
      String name = pair.substring(0, pair.indexOf('='));
      String value = pair.substring(pair.indexOf('=') + 1);
      // 8 and 5 are the lengths of ":boolean" and ":long". "count:long=3" puts long 3 under
      // "count", and a non-numeric long value throws NumberFormatException.
      if (name.endsWith(":boolean")) intent.putExtra(name.substring(0, name.length() - 8), Boolean.parseBoolean(value));
      else if (name.endsWith(":long")) intent.putExtra(name.substring(0, name.length() - 5), Long.parseLong(value));
      else intent.putExtra(name, value);
    }
    WebLayer.start(intent);
    System.out.println("== window events");
    for (String script : RecordingWebView.scripts) {
      // Calls through window.Capacitor.fromNative are skipped, and every other script is printed
      // in order.
      if (!script.startsWith("window.Capacitor.fromNative(")) System.out.println(script);
    }
    System.out.println("== notifications");
    NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (StatusBarNotification posted : notifications.getActiveNotifications()) {
      System.out.println(posted.getId() + " " + posted.getTag() + " [" + posted.getNotification().getChannelId() + "] "
          + posted.getNotification().extras.getCharSequence("android.title") + ": "
          + posted.getNotification().extras.getCharSequence("android.text"));
    }
  }
}
