package ru.norreno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = app.getSystemService(AudioManager.class);
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

  /**
   * Builds the service from the intent startAlert sent, so it sees the same extras; 0 flags, start
   * id 1.
   */
  private ServiceController<EmergencySirenService> startSiren(String alertId, long deadline) {
    assertTrue(EmergencySirenService.startAlert(app, alertId, deadline));
    Intent start = shadowOf(app).getNextStartedService();
    return Robolectric.buildService(EmergencySirenService.class, start).create().startCommand(0, 1);
  }

  @Test
  public void sirenBoostsAlarmVolumeAndRestoresItWhenSilenced() {
    // 2 stands for the level the user chose before the alert.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
    ServiceController<EmergencySirenService> siren = startSiren("s1", 0);
    assertSame(siren.get(), EmergencySirenService.instance);
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    assertEquals(980001, shadowOf(siren.get()).getLastForegroundNotificationId());
    assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, siren.get().audioTrack.getPlayState());

    EmergencySirenService.silenceAlert(app, "s1");
    // Runs the stop the silence posted to the main looper.
    WebLayer.idle();
    assertTrue(shadowOf(siren.get()).isStoppedBySelf());
    siren.destroy();
    // Destroying the service puts back the volume from before the boost.
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    // A silenced alert is handled but not started again.
    assertTrue(EmergencySirenService.startAlert(app, "s1", 0));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void volumeTheUserChangedIsKeptAndLoweringItSilencesTheSiren() {
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
    ServiceController<EmergencySirenService> siren = startSiren("s2", 0);
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
    // Called directly, as the content observer would be on a volume change.
    siren.get().volumeObserver.onChange(false);
    WebLayer.idle();
    assertTrue(shadowOf(siren.get()).isStoppedBySelf());
    siren.destroy();
    // The user's 4 is kept instead of restoring 2.
    assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
  }

  @Test
  public void sirenStopsAtItsDeadlineWhichLaterRequestsCannotExtend() throws Exception {
    long now = System.currentTimeMillis();
    ServiceController<EmergencySirenService> siren = startSiren("s3", now + 3_000);
    // Four seconds of looper time pass the 3 s deadline.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertTrue(shadowOf(siren.get()).isStoppedBySelf());
    siren.destroy();
    // The stored deadline stays the earliest one; once it passed, no start happens.
    Thread.sleep(Math.max(0, now + 3_000 - System.currentTimeMillis()) + 100);
    assertTrue(EmergencySirenService.startAlert(app, "s3", now + 60_000));
    assertNull(shadowOf(app).getNextStartedService());
    // An empty alert id is refused.
    assertFalse(EmergencySirenService.startAlert(app, "", 0));
  }

  /** The app starts again over a boost record (original 3, boosted 7) left by a killed siren. */
  private int startOverLeftoverBoost(int volumeNow) {
    audio.setStreamVolume(AudioManager.STREAM_ALARM, volumeNow, 0);
    // commit, not apply, so the record is on disk before onCreate reads it.
    app.getSharedPreferences("emergency_siren", 0).edit().putString("boostOwner", "x")
        .putInt("originalVolume", 3).putInt("boostedVolume", 7).commit();
    // Calling onCreate again stands in for the app starting over.
    app.onCreate();
    assertFalse(app.getSharedPreferences("emergency_siren", 0).contains("boostOwner"));
    return audio.getStreamVolume(AudioManager.STREAM_ALARM);
  }

  @Test
  public void leftoverBoostIsRestoredAtStartOnlyAtTheBoostedLevel() {
    // The volume still at the boosted 7 goes back to the original 3.
    assertEquals(3, startOverLeftoverBoost(7));
    // Moved by the user since the boost: left alone, and the record is dropped all the same.
    assertEquals(5, startOverLeftoverBoost(5));
  }

  /**
   * Keeps counting across tests; the ids only need to differ from each other.
   */
  private static int nextDeviceId = 100;

  /** A device of that type with an id of its own (Robolectric's builder gives every one the same). */
  private static AudioDeviceInfo device(int type) {
    AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    // The id sits in the device port's handle, reached by reflection.
    Object handle = ReflectionHelpers.getField(ReflectionHelpers.getField(info, "mPort"), "mHandle");
    ReflectionHelpers.setField(handle, "mId", nextDeviceId++);
    return info;
  }

  @Test
  public void callServiceRunsTheCallWithItsNotificationAndAudioRoute() throws Exception {
    // Without RECORD_AUDIO the call service stops at once, as the next test shows.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    // The earpiece is listed first, so the speaker route must come from the request.
    shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
    WebLayer web = WebLayer.start();
    web.call("NativeBridge", "startCallService", new JSONObject().put("callId", "c1").put("title", "Anna"));
    Intent start = shadowOf(app).getNextStartedService();
    ServiceController<CallForegroundService> call = Robolectric.buildService(CallForegroundService.class, start).create().startCommand(0, 1);
    Notification ongoing = shadowOf(call.get()).getLastForegroundNotification();
    assertEquals("call", ongoing.category);
    assertEquals("Anna", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

    JSONObject state = web.call("NativeBridge", "getCallState").getJSONObject("data");
    assertTrue(state.getBoolean("running"));
    assertEquals("c1", state.getString("callId"));
    JSONObject speakerOn = web.call("NativeBridge", "setCallSpeaker", new JSONObject().put("enabled", true)).getJSONObject("data");
    assertTrue(speakerOn.getBoolean("applied"));
    assertEquals("speaker", speakerOn.getString("route"));
    JSONObject devices = web.call("NativeBridge", "getCallAudioDevices").getJSONObject("data");
    assertEquals("Телефон — встроенный микрофон", devices.getJSONArray("devices").getJSONObject(0).getString("name"));
    JSONObject chosen = web.call("NativeBridge", "setCallAudioDevice",
        new JSONObject().put("deviceId", String.valueOf(earpiece.getId()))).getJSONObject("data");
    assertEquals("earpiece", chosen.getString("route"));

    web.call("NativeBridge", "endCallService");
    assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    call.destroy();
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertFalse(CallForegroundService.getCallState().getBoolean("running"));
  }

  @Test
  public void callServiceRefusesToRunWithoutTheMicrophone() {
    ServiceController<CallForegroundService> call = Robolectric.buildService(CallForegroundService.class,
        new Intent().setAction("ru.norreno.chat.call.START").putExtra("call_id", "c2")).create().startCommand(0, 1);
    assertTrue(shadowOf(call.get()).isStoppedBySelf());
    assertNull(shadowOf(call.get()).getLastForegroundNotification());
    // Nor is it started as a foreground service it could never bring to the foreground.
    CallForegroundService.startCall(app, "c2", "Anna", false);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void audioDevicePriorityPrefersHeadsetsAndTheRememberedDevice() {
    AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    AudioDeviceInfo bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    List<AudioDeviceInfo> all = Arrays.asList(earpiece, speaker, bluetooth, wired);
    // Priority: a wired headset wins by default, a remembered device beats it, and a speaker
    // request beats both.
    assertSame(wired, CallForegroundService.pickAudioDevice(all, false, null));
    assertSame(bluetooth, CallForegroundService.pickAudioDevice(all, false, bluetooth.getId()));
    assertSame(speaker, CallForegroundService.pickAudioDevice(all, true, bluetooth.getId()));
    // A remembered speaker does not win when no speaker was asked for.
    assertSame(wired, CallForegroundService.pickAudioDevice(all, false, speaker.getId()));
    // With only an earpiece, a speaker request finds nothing.
    assertNull(CallForegroundService.pickAudioDevice(Arrays.asList(earpiece), true, null));
    // Without a speaker request, a lone speaker is still picked.
    assertSame(speaker, CallForegroundService.pickAudioDevice(Arrays.asList(speaker), false, null));
  }

  @Test
  public void selfManagedCallsRingThroughTelecomAndDeclineEndsThem() throws Exception {
    WebLayer web = WebLayer.start();
    web.call("VoipCall", "showIncomingCall", new JSONObject().put("callerName", "Anna").put("chatId", "5").put("isVideo", true));
    TelecomManager telecom = app.getSystemService(TelecomManager.class);
    Bundle extras = shadowOf(telecom).getAllIncomingCalls().get(0).extras;
    Bundle callExtras = extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
    assertEquals("5", callExtras.getString("chatId"));

    // Telecom then asks the app's connection service for the connection and its ringing UI.
    CallConnectionService service = Robolectric.buildService(CallConnectionService.class).create().get();
    // The handle and request carry the incoming-call extras, chat id included.
    CallConnection connection = (CallConnection) service.onCreateIncomingConnection(
        CallConnectionService.getHandle(app), new ConnectionRequest(CallConnectionService.getHandle(app), null, extras));
    assertEquals(Connection.STATE_RINGING, connection.getState());
    connection.onShowIncomingCallUi();
    Notification ringing = shadowOf(notifications).getNotification(7001);
    assertEquals("Видеозвонок", ringing.extras.getString(Notification.EXTRA_TITLE));

    web.call("VoipCall", "startOutgoingCall", new JSONObject().put("chatId", "6"));
    assertEquals("6", shadowOf(telecom).getAllOutgoingCalls().get(0).extras
        .getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS).getString("chatId"));
    web.call("VoipCall", "reportCallConnected");
    assertEquals(Connection.STATE_ACTIVE, connection.getState());
    web.call("VoipCall", "endManagedCall");
    assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    assertNull(shadowOf(notifications).getNotification(7001));

    // The notification's decline action goes to CallActionReceiver, which tells the app.
    VoipCallPlugin.showIncomingCallNotification(app, "Anna", "5", false);
    // The first action is the decline.
    shadowOf(notifications).getNotification(7001).actions[0].actionIntent.send();
    WebLayer.idle();
    assertNull(shadowOf(notifications).getNotification(7001));
    Intent declined = shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "ru.norreno.chat.CALL_DECLINED".equals(i.getAction())).findFirst().get();
    assertEquals("5", declined.getStringExtra("chatId"));
  }

  @Test
  public void uploadServiceHoldsForegroundAndWakeLockUntilStopped() throws Exception {
    WebLayer web = WebLayer.start();
    web.call("NativeBridge", "startUploadService");
    Intent start = shadowOf(app).getNextStartedService();
    ServiceController<UploadForegroundService> upload = Robolectric.buildService(UploadForegroundService.class, start).create().startCommand(0, 1);
    assertEquals(9013, shadowOf(upload.get()).getLastForegroundNotificationId());
    assertNotNull(notifications.getNotificationChannel("chat_active_uploads_v1"));
    // The wake lock the upload service acquired.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    web.call("NativeBridge", "stopUploadService");
    assertEquals(UploadForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    upload.destroy();
    assertFalse(lock.isHeld());
  }
}
