package ru.norreno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.RemoteInput;
import androidx.work.WorkInfo;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSArray;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private ChatServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the stub server take any free port.
    server = new ChatServer(0);
    server.addAccount("u1", "tok-1");
    // Points the app's API at the stub; cleared in stopServer so it does not reach other tests.
    System.setProperty("chat.api.baseUrl", server.baseUrl());
    // These statics live for the whole JVM, so they are reset before each test.
    PushNotificationsPlugin.staticBridge = null;
    PushNotificationsPlugin.lastMessage = null;
  }

  @After
  public void stopServer() {
    System.clearProperty("chat.api.baseUrl");
    server.close();
  }

  private void registerDevice() throws Exception {
    PushRegistry.registerDevice(app, "device-1",
        new JSArray("[{\"accountId\":\"u1\",\"token\":\"tok-1\"}]"), "fcm-1");
  }

  private static void receive(Map<String, String> data) {
    Bundle bundle = new Bundle();
    for (Map.Entry<String, String> entry : data.entrySet()) bundle.putString(entry.getKey(), entry.getValue());
    // A fresh service is created for every message, as the system would for a delivered push.
    Robolectric.buildService(ChatFirebaseMessagingService.class).create().get()
        .onMessageReceived(new RemoteMessage(bundle));
  }

  /**
   * Push data carries only string values, so every field is read back as a string.
   */
  private static Map<String, String> map(JSONObject json) throws Exception {
    java.util.HashMap<String, String> map = new java.util.HashMap<>();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, json.getString(key));
    }
    return map;
  }

  /**
   * pushExpiresAt is in milliseconds, one hour ahead; the call pushes below use seconds.
   */
  private static JSONObject message(String event, long messageId, String body) throws Exception {
    return new JSONObject().put("type", "message").put("recipientUserId", "u1").put("nativeVisible", "true")
        .put("notificationId", event).put("chatId", "5").put("chatKind", "dm").put("messageId", String.valueOf(messageId))
        .put("title", "Anna").put("senderName", "Anna").put("body", body)
        .put("pushExpiresAt", String.valueOf(System.currentTimeMillis() + 3_600_000));
  }

  /**
   * Chat notifications are tagged "native:<account>:<chat>".
   */
  private StatusBarNotification chatNotification() {
    for (StatusBarNotification active : notifications.getActiveNotifications()) {
      if ("native:u1:5".equals(active.getTag())) return active;
    }
    return null;
  }

  @Test
  public void incomingCallRingsAndCancelledCallStaysSilent() throws Exception {
    // Seconds, 60 s ahead, unlike the millisecond pushExpiresAt of chat messages.
    String expiresAt = String.valueOf(System.currentTimeMillis() / 1000 + 60);
    receive(Map.of("type", "call_incoming", "callId", "c9", "isVideo", "1", "expiresAt", expiresAt));
    // The remainder lies in -49999..49999, so the id falls in 930000..979999.
    int id = 930000 + Math.abs("c9".hashCode() % 50000);
    Notification ringing = shadowOf(notifications).getNotification(id);
    assertNotNull(ringing);
    assertEquals("chat_incoming_calls_v3", ringing.getChannelId());
    assertEquals("call", ringing.category);
    assertEquals("Входящий видеозвонок", ringing.extras.getString(Notification.EXTRA_TEXT));
    assertTrue((ringing.flags & Notification.FLAG_INSISTENT) != 0);

    // The ending push names the call with call_id rather than callId.
    receive(Map.of("type", "call_ended", "call_id", "c9"));
    assertNull(shadowOf(notifications).getNotification(id));
    // An invite for a call that already ended stays silent.
    receive(Map.of("type", "call_invite", "callId", "c9"));
    assertNull(shadowOf(notifications).getNotification(id));
    // An invite that already expired shows nothing either.
    receive(Map.of("type", "incoming_call", "callId", "c10", "expiresAt", "1700000000"));
    assertNull(shadowOf(notifications).getNotification(930000 + Math.abs("c10".hashCode() % 50000)));
  }

  @Test
  public void emergencyAlertPushRaisesSirenNotificationAndScreenUntilCancelled() throws Exception {
    // "gray" resolves to the ARGB value 0xff65748b asserted below.
    receive(Map.of("type", "emergency_alert", "alertId", "e1", "title", "Тревога", "body", "Укройтесь", "color", "gray"));
    assertNotNull(notifications.getNotificationChannel("chat_emergency_v2"));
    assertNotNull(notifications.getNotificationChannel("chat_emergency_v3"));
    assertEquals("e1", EmergencyAlerts.getAlertId(EmergencyAlerts.loadPendingAlert(app)));
    Notification alert = shadowOf(notifications).getNotification("emergency:e1", 870000);
    assertEquals("Укройтесь", alert.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(0xff65748b, alert.color);
    Intent siren = shadowOf(app).getNextStartedService();
    assertEquals(EmergencySirenService.class.getName(), siren.getComponent().getClassName());
    // The siren started, so the notification went to the silent channel.
    assertEquals("chat_emergency_v3", alert.getChannelId());

    // The cancel refers to the alert by its notification tag, "emergency:<alertId>".
    receive(Map.of("type", "emergency_cancel", "id", "emergency:e1"));
    assertTrue(EmergencyAlerts.isAlertDismissed(app, "e1"));
    assertNull(shadowOf(notifications).getNotification("emergency:e1", 870000));
    assertNull(EmergencyAlerts.loadPendingAlert(app));
    // A repeat of a dismissed alert is dropped.
    receive(Map.of("type", "emergency_alert", "alertId", "e1", "title", "Тревога"));
    assertNull(shadowOf(notifications).getNotification("emergency:e1", 870000));
  }

  @Test
  public void liveLocationRefreshAsksForAFreshPoint() throws Exception {
    BackgroundDatabase shares = BackgroundDatabase.getInstance(app);
    shares.upsertShare(new JSONObject().put("chatId", "5").put("shareId", "s1").put("ownerId", "u1")
        .put("refreshToken", "share-token").put("expiresAt", LiveLocationTest.isoIn(3_600_000)));
    // Non-empty values, so the refresh's reset of point and last_sent is visible.
    shares.getWritableDatabase().execSQL("UPDATE location_shares SET point=?, last_sent=?", new Object[] {"{}", 7});
    receive(Map.of("type", "live_location_refresh", "chatId", "5", "shareId", "s1"));
    // Shares are keyed "<chatId>:<shareId>".
    JSONObject share = shares.findShare("5:s1");
    assertTrue(share.isNull("point"));
    assertEquals("0", share.getString("last_sent"));
    assertEquals("1", share.getString("retry_epoch"));
  }

  @Test
  public void otherPushesGoToThePushPlugin() throws Exception {
    receive(Map.of("type", "chat_typing", "chatId", "5"));
    assertEquals("chat_typing", PushNotificationsPlugin.lastMessage.getData().get("type"));
  }

  @Test
  public void newTokenIsStoredAndRegistrationScheduled() throws Exception {
    Robolectric.buildService(ChatFirebaseMessagingService.class).create().get().onNewToken("fcm-2");
    assertEquals("fcm-2", app.getSharedPreferences("push_registry_v2", 0).getString("token", null));
    // The token change only enqueues the sync; nothing is posted yet.
    assertEquals(WorkInfo.State.ENQUEUED, TestWork.unique(app, "wchat.push.sync.v1").get(0).getState());
  }

  @Test
  public void registrationAndInboxPollingShowServerMessages() throws Exception {
    registerDevice();
    // Runs the unique sync work synchronously.
    TestWork.run(app, "wchat.push.sync.v1");
    assertEquals(1, server.devicesOf("u1").size());
    assertEquals("fcm-1", server.requests.stream().filter(r -> r.path.equals("/push/token"))
        .findFirst().get().body.getString("token"));

    server.push("u1", message("evt-1", 11, "Привет"));
    // Only u1 has a registered device, so u2's event must not show.
    server.push("u2", message("evt-x", 12, "Не вам"));
    BackgroundServiceController.enqueuePushSync(app, true);
    TestWork.run(app, "wchat.push.sync.v1");
    StatusBarNotification shown = chatNotification();
    assertNotNull(shown);
    assertEquals("Привет", androidx.core.app.NotificationCompat.MessagingStyle
        .extractMessagingStyleFromNotification(shown.getNotification()).getMessages().get(0).getText().toString());

    // The next poll acknowledges the shown event, and the server drops it.
    BackgroundServiceController.enqueuePushSync(app, true);
    TestWork.run(app, "wchat.push.sync.v1");
    ChatServer.Request last = server.requests.get(server.requests.size() - 1);
    assertEquals("/push/inbox", last.path);
    assertEquals("evt-1", last.body.getJSONArray("acknowledged").getString(0));
  }

  @Test
  public void registrationIsSkippedOnlyForAnAcknowledgedUnchangedGeneration() throws Exception {
    registerDevice();
    // false means no retry is needed; a true result below asks for one.
    assertFalse(PushRegistry.registerTokenWithServer(app));
    int posts = server.requests.size();
    assertFalse(PushRegistry.registerTokenWithServer(app));
    assertEquals(posts, server.requests.size());
    // A changed account list bumps the generation, so the next pass posts again.
    PushRegistry.removeAccount(app, "nobody");
    assertFalse(PushRegistry.registerTokenWithServer(app));
    assertEquals(posts + 1, server.requests.size());
    // A refused post leaves the generation unacknowledged and asks for a retry.
    PushRegistry.removeAccount(app, "nobody");
    // The next single post to /push/token fails with 503.
    server.refuse("/push/token", 503, 1);
    assertTrue(PushRegistry.registerTokenWithServer(app));
  }

  @Test
  public void encryptedPushIsOpenedStoredAndShownWithActions() throws Exception {
    registerDevice();
    String key = PushEnvelopeCrypto.getOrCreatePushKey(app);
    // A snapshot holding chat 5, so the push can raise its unread count to 1.
    ChatWidgetProvider.saveSnapshot(app, new JSONObject().put("owner", "u1")
        .put("chats", new JSONArray().put(new JSONObject().put("id", "5").put("title", "Anna").put("lastMessageId", "10"))));
    receive(map(ChatServer.seal(key, message("evt-2", 21, "Как дела?"))));
    Notification shown = chatNotification().getNotification();
    assertEquals(2, shown.actions.length);
    assertEquals("Ответить", shown.actions[0].title.toString());
    assertEquals(1, ChatWidgetProvider.loadSnapshot(app).getJSONArray("chats").getJSONObject(0).getInt("unread"));
    assertEquals("true", PushNotificationsPlugin.lastMessage.getData().get("nativeDisplayed"));

    // Envelopes for another user or past their expiry are dropped whole.
    notifications.cancelAll();
    receive(map(ChatServer.seal(key, message("evt-3", 22, "x").put("recipientUserId", "u2"))));
    // An expiry of 1 ms after the epoch is long past.
    receive(map(ChatServer.seal(key, message("evt-4", 23, "x").put("pushExpiresAt", "1"))));
    assertNull(chatNotification());
  }

  @Test
  public void notificationReplyIsSentAndTheChatMarkedRead() throws Exception {
    registerDevice();
    receive(map(ChatServer.seal(PushEnvelopeCrypto.getOrCreatePushKey(app), message("evt-5", 31, "Ответишь?"))));
    PendingIntent replyAction = chatNotification().getNotification().actions[0].actionIntent;
    Intent fill = new Intent();
    Bundle typed = new Bundle();
    typed.putCharSequence("reply", "Да");
    // Attaches the typed text the way the system does when the user replies from the notification.
    RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("reply").build()}, fill, typed);
    replyAction.send(app, 0, fill);
    WebLayer.idle();
    // The reply is sent off the test thread, so the server is polled for up to 10 s.
    long deadline = System.currentTimeMillis() + 10_000;
    while (server.messages("5").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
    JSONObject sent = server.messages("5").get(0);
    assertEquals("Да", sent.getString("text"));
    assertEquals("31", sent.getString("replyToId"));
    while (chatNotification() != null && System.currentTimeMillis() < deadline) Thread.sleep(20);
    assertNull(chatNotification());

    // The delivered reply queued a read receipt, which its worker sends once it is enqueued.
    String receipt = "wchat.notification.action:" + sent.getString("clientId") + ":read";
    // The receipt may not be enqueued yet, so the worker is run until the mark arrives.
    while (server.readMark("5") == null && System.currentTimeMillis() < deadline) {
      TestWork.run(app, receipt);
      Thread.sleep(20);
    }
    // The read mark is the id of the message that was answered.
    assertEquals(Long.valueOf(31), server.readMark("5"));
  }

  @Test
  public void queuedActionsRetryOnServerErrorsAndFailOnRefusals() throws Exception {
    registerDevice();
    JSONObject read = new JSONObject().put("owner", "u1").put("chatId", "5").put("messageId", "40")
        .put("action", "read").put("clientId", "act-1");
    try (BackgroundDatabase queue = new BackgroundDatabase(app)) {
      BackgroundDatabase.insertAction(queue.getWritableDatabase(), read);
      // One 503 is a server error, so delivery reports that it should be retried.
      server.refuse("/chats/5/read", 503, 1);
      assertTrue(BackgroundDatabase.deliverAction(app, "act-1"));
      // The lease taken by that run blocks a second run until it lapses.
      queue.getWritableDatabase().execSQL("UPDATE actions SET lease_until=?", new Object[] {System.currentTimeMillis() + 60_000});
      assertTrue(BackgroundDatabase.deliverAction(app, "act-1"));
      assertEquals(1, server.requests.stream().filter(r -> r.path.equals("/chats/5/read")).count());
      // With the lease cleared, a 403 refusal fails the action for good, and the next run makes no
      // request: one 503 plus one 403 gives 2.
      queue.getWritableDatabase().execSQL("UPDATE actions SET lease_until=?", new Object[] {0});
      server.refuse("/chats/5/read", 403, 1);
      assertFalse(BackgroundDatabase.deliverAction(app, "act-1"));
      assertFalse(BackgroundDatabase.deliverAction(app, "act-1"));
      assertEquals(2, server.requests.stream().filter(r -> r.path.equals("/chats/5/read")).count());
    }
  }

  @Test
  public void readMarksAndOrderKeepOldMessagesOut() throws Exception {
    registerDevice();
    String key = PushEnvelopeCrypto.getOrCreatePushKey(app);
    receive(map(ChatServer.seal(key, message("evt-6", 50, "новое"))));
    // An older message arriving later still leaves 50 as the last id.
    receive(map(ChatServer.seal(key, message("evt-7", 48, "старое"))));
    Notification both = chatNotification().getNotification();
    assertEquals(50, both.extras.getLong("nativeLastMessageId"));
    // Marking 48 read drops the older message and leaves one.
    PushInboxHelper.markRead(app, "u1", "5", 48);
    assertEquals(1, androidx.core.app.NotificationCompat.MessagingStyle
        .extractMessagingStyleFromNotification(chatNotification().getNotification()).getMessages().size());
    PushInboxHelper.markRead(app, "u1", "5", 50);
    assertNull(chatNotification());
    // A message at or below the read mark is not shown again.
    receive(map(ChatServer.seal(key, message("evt-8", 49, "прочитано"))));
    assertNull(chatNotification());
  }

  @Test
  public void startUpSchedulesBackgroundWorkAndDiagnosticsReachTheWebLayer() throws Exception {
    // The application created these at start, before the test body ran.
    assertFalse(TestWork.unique(app, "wchat.push.maintenance.v1").isEmpty());
    assertFalse(TestWork.unique(app, "wchat.background.maintenance.v2").isEmpty());
    assertFalse(TestWork.unique(app, "wchat.background.sync.v2").isEmpty());
    BackgroundServiceController.recordDeferredEvent(app, "push", "test", new IllegalStateException());
    BackgroundServiceController.recordDeferredEvent(app, "push", "test", new IllegalStateException());
    JSONObject data = WebLayer.start().call("NativeBridge", "getBackgroundDiagnostics").getJSONObject("data");
    JSONArray events = data.getJSONArray("events");
    int deferred = 0;
    // Counts only the events recorded with the reason "test".
    for (int i = 0; i < events.length(); i++) if ("test".equals(events.getJSONObject(i).optString("reason"))) deferred++;
    // The second report falls inside the five-minute cooldown.
    assertEquals(1, deferred);
    assertTrue(data.getJSONObject("state").has("notifications"));
  }

  @Test
  public void keepAliveServiceAndHeartbeatFollowTheSetting() throws Exception {
    WebLayer web = WebLayer.start();
    web.call("NativeBridge", "setPushKeepAlive", new JSONObject().put("enabled", true));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(PushKeepAliveService.class.getName(), started.getComponent().getClassName());
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    assertEquals(1, alarms.getScheduledAlarms().size());
    PushKeepAliveService service = Robolectric.buildService(PushKeepAliveService.class).create().get();
    assertEquals(9001, shadowOf(service).getLastForegroundNotificationId());

    // A heartbeat while enabled replaces its alarm, so exactly one stays scheduled.
    new PushRestartReceiver().onReceive(app, new Intent("ru.norreno.chat.PUSH_HEARTBEAT"));
    assertEquals(1, alarms.getScheduledAlarms().size());
    web.call("NativeBridge", "setPushKeepAlive", new JSONObject().put("enabled", false));
    // Once disabled, the heartbeat cancels the alarm instead of rescheduling.
    new PushRestartReceiver().onReceive(app, new Intent("ru.norreno.chat.PUSH_HEARTBEAT"));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }
}
