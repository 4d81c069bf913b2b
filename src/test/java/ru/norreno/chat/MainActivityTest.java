package ru.norreno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void deepLinkIsStoredAndSentToTheWebLayer() throws Exception {
    WebLayer web = WebLayer.start(new Intent(Intent.ACTION_VIEW, Uri.parse("wchat://chat/42")));
    // The push plugin comes in through capacitor.plugins.json, beside the three registered ones.
    assertNotNull(web.activity.getBridge().getPlugin("PushNotifications"));
    assertNotNull(web.activity.getBridge().getPlugin("VoipCall"));
    // The link reaches the page as a chatDeepLink event and is also held for getPendingLaunchData.
    assertEquals("wchat://chat/42", WebLayer.events("chatDeepLink").get(0).getString("url"));
    JSONObject launch = web.call("NativeBridge", "getPendingLaunchData").getJSONObject("data");
    assertEquals("wchat://chat/42", launch.getString("deepLink"));
    // Taken once: the pending link is gone after the web layer read it.
    assertFalse(web.call("NativeBridge", "getPendingLaunchData").getJSONObject("data").has("deepLink"));
  }

  @Test
  public void universalLinksNeedTheAppHost() throws Exception {
    // An https link whose host is not the app's host raises no deep-link event.
    WebLayer.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/c/1")));
    assertTrue(WebLayer.events("chatDeepLink").isEmpty());
  }

  @Test
  public void sharedTextAndFilesReachTheWebLayer() throws Exception {
    // The colon in the file name comes back as an underscore; the reported size is the file's 3
    // bytes.
    File file = new File(app.getCacheDir(), "a:b.txt");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[] {1, 2, 3});
    }
    ArrayList<Uri> streams = new ArrayList<>();
    streams.add(Uri.fromFile(file));
    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "look")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
    WebLayer.start(share);
    JSONObject event = WebLayer.events("chatShareReceived").get(0);
    assertEquals("look", event.getString("text"));
    JSONObject sent = event.getJSONArray("files").getJSONObject(0);
    assertEquals("a_b.txt", sent.getString("name"));
    assertEquals(3, sent.getLong("size"));
    // Shared text is also kept in chat_prefs under pending_share_text.
    assertEquals("look", app.getSharedPreferences("chat_prefs", 0).getString("pending_share_text", null));
  }

  /**
   * The call id is padded with spaces and must arrive trimmed as "call-7"; 930777 is the
   * notification id the activity cancels, and an expiry of 0 means none.
   */
  private static Intent callIntent(String action, long expiresAt) {
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("chat_call_event", true).putExtra("call_id", " call-7 ").putExtra("call_title", "Anna")
        .putExtra("call_action", action).putExtra("call_notification_id", 930777)
        .putExtra("call_expires_at", expiresAt);
  }

  /**
   * Call-screen and alert modes are observed through FLAG_KEEP_SCREEN_ON.
   */
  private static boolean keepsScreenOn(MainActivity activity) {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void answeredCallEntersCallScreenModeAndIsHandedOn() throws Exception {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // A notification under the call's id is posted first so that answering can be seen to cancel
    // it.
    notifications.notify(930777, new Notification.Builder(app, "x").setSmallIcon(R.drawable.ic_stat_chat).build());
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, callIntent("answer", System.currentTimeMillis() + 60_000)).setup();
    WebLayer.idle();
    MainActivity activity = controller.get();
    assertTrue(keepsScreenOn(activity));
    assertTrue(shadowOf(activity).getShowWhenLocked());
    JSONObject action = WebLayer.events("chatCallAction").get(0);
    assertEquals("call-7", action.getString("callId"));
    assertEquals("answer", action.getString("action"));
    assertNull(shadowOf(notifications).getNotification(930777));
    // Answering suppresses the call and stores the action for the web layer to read later.
    assertTrue(CallSuppression.isCallSuppressed(app, "call-7"));
    assertEquals("answer", NativeBridgePlugin.readPendingCallAction(app).getString("action"));

    // Ending the call from its ongoing notification (no expiry) leaves call-screen mode.
    controller.newIntent(callIntent("end", 0));
    WebLayer.idle();
    assertFalse(keepsScreenOn(activity));
    assertEquals("end", WebLayer.events("chatCallAction").get(1).getString("action"));
  }

  @Test
  public void expiredOrHandledCallsAreIgnored() throws Exception {
    // An expiry one millisecond in the past counts as expired: no call-screen mode is entered.
    MainActivity expired = Robolectric.buildActivity(MainActivity.class, callIntent("open", System.currentTimeMillis() - 1)).setup().get();
    WebLayer.idle();
    assertFalse(keepsScreenOn(expired));
    // Once call-7 is suppressed, a new unexpired intent for it is ignored and raises no event.
    CallSuppression.suppressCall(app, "call-7");
    MainActivity handled = Robolectric.buildActivity(MainActivity.class, callIntent("open", System.currentTimeMillis() + 60_000)).setup().get();
    WebLayer.idle();
    assertFalse(shadowOf(handled).getShowWhenLocked());
    assertTrue(WebLayer.events("chatCallAction").isEmpty());
  }

  @Test
  public void unansweredCallLeavesCallScreenModeWhenItExpires() throws Exception {
    long expires = System.currentTimeMillis() + 3_000;
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, callIntent("open", expires)).setup().get();
    WebLayer.idle();
    assertTrue(keepsScreenOn(activity));
    // Waits past the expiry in real time, then lets the main looper run the pending expiry work.
    Thread.sleep(Math.max(0, expires - System.currentTimeMillis()) + 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertFalse(keepsScreenOn(activity));
  }

  @Test
  public void callScreenModeStaysWhileAnotherCallRuns() throws Exception {
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    // A call already running in CallForegroundService, started with RECORD_AUDIO granted.
    ServiceController<CallForegroundService> other = Robolectric.buildService(CallForegroundService.class,
        new Intent().setAction("ru.norreno.chat.call.START").putExtra("call_id", "c9")).create().startCommand(0, 1);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, callIntent("open", System.currentTimeMillis() + 60_000)).setup().get();
    // 61 s of looper time passes this call's 60 s expiry, yet call-screen mode stays while the
    // other call runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertTrue(keepsScreenOn(activity));
    other.destroy();
  }

  /**
   * A user-sourced alert with the given id and expiry in epoch milliseconds.
   */
  private static JSONObject alert(String id, long expiresAt) throws Exception {
    return new JSONObject().put("alertId", id).put("title", "Пожар").put("content", "Покиньте здание")
        .put("source", "user").put("senderUsername", "Anna").put("senderLogin", "@anna").put("expiresAt", expiresAt);
  }

  /**
   * The startup overlay is found by its tag in the content view; null once it has closed.
   */
  private static View overlay(MainActivity activity) {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).findViewWithTag("chat-emergency-startup");
  }

  @Test
  public void emergencyAlertShowsOverlayStartsSirenAndTurnsOff() throws Exception {
    Intent intent = new Intent(app, MainActivity.class).putExtra("chat_emergency_alert", true)
        .putExtra("emergency_payload", alert("a1", System.currentTimeMillis() + 60_000).toString());
    MainActivity activity = WebLayer.start(intent).activity;
    View screen = overlay(activity);
    assertNotNull(screen);
    assertTrue(keepsScreenOn(activity));
    assertEquals("a1", WebLayer.events("chatEmergencyAlert").get(0).getString("alertId"));
    // The siren service is started for the alert and carries its id.
    Intent siren = shadowOf(app).getNextStartedService();
    assertEquals(EmergencySirenService.class.getName(), siren.getComponent().getClassName());
    assertEquals("a1", siren.getStringExtra("alertId"));

    Button turnOff = findButton((ViewGroup) screen);
    turnOff.performClick();
    WebLayer.idle();
    assertNull(overlay(activity));
    assertTrue(EmergencyAlerts.isAlertDismissed(app, "a1"));
    assertEquals("a1", WebLayer.events("chatEmergencySilenced").get(0).getString("alertId"));
  }

  @Test
  public void emergencyAlertReachesThePageAsTheJsonItParsed() throws Exception {
    JSONObject alert = alert("a7", System.currentTimeMillis() + 60_000);
    Intent intent = new Intent(app, MainActivity.class).putExtra("chat_emergency_alert", true)
        .putExtra("emergency_payload", alert + " // forwarded by the alert gateway");
    WebLayer.start(intent);
    assertTrue(RecordingWebView.scripts.contains("window.Capacitor.triggerEvent(\"chatEmergencyAlert\", \"window\", " + alert + ")"));
  }

  /**
   * Depth-first search for the first Button; returns null when the tree holds none.
   */
  private static Button findButton(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof Button) return (Button) child;
      if (child instanceof ViewGroup && findButton((ViewGroup) child) != null) return findButton((ViewGroup) child);
    }
    return null;
  }

  @Test
  public void webLayerReadsThePendingAlertAndDismissesIt() throws Exception {
    Intent intent = new Intent(app, MainActivity.class).putExtra("chat_emergency_alert", true)
        .putExtra("emergency_payload", alert("a5", System.currentTimeMillis() + 60_000).toString());
    EmergencyAlerts.savePendingAlert(app, alert("a5", System.currentTimeMillis() + 60_000));
    WebLayer web = WebLayer.start(intent);
    JSONObject pending = web.call("NativeBridge", "getPendingEmergencyAlert").getJSONObject("data");
    assertEquals("a5", pending.getJSONObject("alert").getString("alertId"));
    // The dismiss id carries an "emergency:" prefix and still matches alert a5.
    web.call("NativeBridge", "dismissEmergencyAlert", new JSONObject().put("alertId", "emergency:a5"));
    assertNull(overlay(web.activity));
    // With no call running the chat no longer shows over the lock screen.
    assertFalse(shadowOf(web.activity).getShowWhenLocked());
    assertTrue(EmergencyAlerts.isAlertDismissed(app, "a5"));
    assertFalse(web.call("NativeBridge", "getPendingEmergencyAlert").getJSONObject("data").has("alert"));
  }

  @Test
  public void plainStartPresentsAPendingAlertUntilItIsAcknowledged() throws Exception {
    // A saved pending alert opens the overlay even on a start with no alert extras.
    EmergencyAlerts.savePendingAlert(app, alert("a6", System.currentTimeMillis() + 60_000));
    MainActivity activity = WebLayer.start().activity;
    assertNotNull(overlay(activity));
    // The web layer acknowledges it: the overlay closes and a later start leaves it closed.
    activity.dismissAcknowledgedAlert("emergency:a6");
    WebLayer.idle();
    assertNull(overlay(activity));
    // The acknowledged alert is not shown again on a later start.
    assertNull(overlay(WebLayer.start().activity));
  }

  @Test
  public void userAlertClosesItselfAtExpiryAndDismissedAlertsStayClosed() throws Exception {
    long expires = System.currentTimeMillis() + 3_000;
    Intent intent = new Intent(app, MainActivity.class).putExtra("chat_emergency_alert", true)
        .putExtra("emergency_payload", alert("a2", expires).toString());
    MainActivity activity = WebLayer.start(intent).activity;
    assertNotNull(overlay(activity));
    Thread.sleep(Math.max(0, expires - System.currentTimeMillis()) + 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertNull(overlay(activity));

    // A dismissal recorded before the alert arrives keeps its overlay from opening.
    EmergencyAlerts.dismissAlert(app, "a3");
    Intent dismissed = new Intent(app, MainActivity.class).putExtra("chat_emergency_alert", true)
        .putExtra("emergency_payload", alert("a3", System.currentTimeMillis() + 60_000).toString());
    assertNull(overlay(WebLayer.start(dismissed).activity));
  }

  @Test
  public void volumeDownSilencesTheSoundingAlert() throws Exception {
    // The siren runs with a deadline one minute ahead.
    ServiceController<EmergencySirenService> siren = Robolectric.buildService(EmergencySirenService.class,
        new Intent().putExtra("alertId", "a4").putExtra("deadline", System.currentTimeMillis() + 60_000)).create().startCommand(0, 1);
    assertEquals("a4", EmergencySirenService.instance.activeAlertId);
    MainActivity activity = WebLayer.start().activity;
    // true means the key was consumed to silence the sounding siren.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    WebLayer.idle();
    assertTrue(shadowOf(siren.get()).isStoppedBySelf());
    assertEquals("a4", WebLayer.events("chatEmergencySilenced").get(0).getString("alertId"));
    siren.destroy();
    // With no alert sounding the key keeps its normal meaning.
    assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
  }

  @Test
  public void pictureInPictureStateAndSettingsReachTheActivity() throws Exception {
    WebLayer web = WebLayer.start();
    // On start the page is told that picture-in-picture is inactive.
    assertTrue(RecordingWebView.scripts.contains(
        "window.dispatchEvent(new CustomEvent('chat-native-pip', {detail:{active:false}}))"));
    JSONObject options = new JSONObject().put("autoEnter", true).put("aspectWidth", 4).put("aspectHeight", 3);
    assertTrue(web.call("NativeBridge", "setPictureInPicture", options).getBoolean("success"));
    assertTrue(web.activity.autoEnterPip);
    assertEquals(4, web.activity.aspectWidth);
    web.activity.onPictureInPictureModeChanged(true, new Configuration());
    assertTrue(RecordingWebView.scripts.contains(
        "window.dispatchEvent(new CustomEvent('chat-native-pip', {detail:{active:true}}))"));
  }

  @Test
  public void disabledLauncherAliasesAreRepaired() {
    PackageManager packages = app.getPackageManager();
    ComponentName launcher = new ComponentName(app, "ru.norreno.chat.LauncherDefault");
    // A disabled launcher alias is enabled again when the activity starts.
    packages.setComponentEnabledSetting(launcher, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    WebLayer.start();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(launcher));
  }
}
