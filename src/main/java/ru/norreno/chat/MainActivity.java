/*
 * Hosts the Capacitor web app and turns Android intents into events for its page. Call
 * notifications, deep links, emergency alerts and shared content are each parsed, partly stored in
 * chat_prefs or native helpers, and sent through the bridge as window events. onCreate registers
 * plugins and may switch to call-screen mode before super.onCreate, then sets up the WebView and
 * window; onNewIntent reruns the same handlers for later intents. Picture-in-picture state reaches
 * the page through dispatchPipState from several lifecycle callbacks. emergencyOverlay and
 * overlayAlertId are reset together by dismissEmergencyScreen.
 */
package ru.norreno.chat;

import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.app.PictureInPictureUiState;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * Suffixes of launcher activity-alias components checked in onCreate; each is resolved as
   * packageName + "." + alias.
   */
  public static final String[] launcherAliases = new String[] {
      "LauncherDefault",
      "LauncherGoldenSunset",
      "LauncherBlueLagoon",
      "LauncherUniverse",
      "LauncherPremium",
      "LauncherWhiteClassics",
  };
  /**
   * When true, onUserLeaveHint tells the page PiP is starting and, on API 26–30, enters PiP
   * itself; on API 31+ the flag goes to setAutoEnterEnabled in buildPipParams instead.
   */
  public boolean autoEnterPip;
  /**
   * Overlay view shown for an emergency alert, or null; dismissEmergencyScreen removes it from
   * android.R.id.content and nulls it.
   */
  public DpLinearLayout emergencyOverlay;
  /**
   * Aspect ratio used by buildPipParams, giving Rational(16, 9) unless changed.
   */
  public int aspectWidth = 16;
  public int aspectHeight = 9;
  /**
   * Alert id the overlay belongs to; dismissEmergencyScreen removes the overlay only on an exact
   * match and resets this to empty.
   */
  public String overlayAlertId = "";

  @Override
  public final boolean dispatchKeyEvent(KeyEvent event) {
    // Volume-down silences the siren of an active emergency alert.
    if (
      event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN &&
      event.getAction() == KeyEvent.ACTION_DOWN
    ) {
      // A null instance or an empty activeAlertId skips the silence path, so the key falls through
      // to normal volume handling.
      EmergencySirenService siren = EmergencySirenService.instance;
      if (siren != null && !siren.activeAlertId.isEmpty()) {
        EmergencySirenService.silenceAlert(
          this,
          siren.activeAlertId
        );
        // Consuming the event keeps the key press from also changing the volume.
        return true;
      }
    }

    return super.dispatchKeyEvent(event);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, where the Capacitor bridge is created.
    registerPlugin(NativeBridgePlugin.class);
    registerPlugin(DeviceGalleryPlugin.class);
    registerPlugin(VoipCallPlugin.class);
    Intent startIntent = getIntent();
    // Lock-screen call mode is set early only for a live call intent, e.g. an unexpired call with
    // action "answer" or none; expired, declined or ended calls skip it.
    if (
      startIntent != null &&
      startIntent.getBooleanExtra("chat_call_event", false) &&
      !isCallExpired(startIntent) &&
      !"decline".equals(startIntent.getStringExtra("call_action")) &&
      !"end".equals(startIntent.getStringExtra("call_action"))
    ) {
      setCallScreenMode(true);
    }
    // Runs before super.onCreate; the action is also persisted, and onResume dispatches the
    // pending action again via readPendingCallAction.
    handleCallIntent(getIntent());

    super.onCreate(savedInstanceState);

    // Replace the bridge's default WebView client with the app's own.
    if (bridge != null) {
      bridge.setWebViewClient(new YandexMapsWebViewClient(bridge));
    }

    try {
      // Permission requests from the page go through PermissionWebChromeClient; if installing it
      // throws, the failure is only logged.
      WebView webViewForMedia = bridge != null ? bridge.getWebView() : null;
      if (webViewForMedia != null)
        webViewForMedia.setWebChromeClient(
          new PermissionWebChromeClient(this, bridge)
        );
    } catch (Exception error) {
      Log.w("Chat", "Could not install media permission client: " + error.getMessage());
    }

    try {
      Window w = getWindow();
      // Draw edge-to-edge behind transparent system bars.
      WindowCompat.setDecorFitsSystemWindows(w, false);
      w.setStatusBarColor(android.graphics.Color.TRANSPARENT);
      w.setNavigationBarColor(android.graphics.Color.TRANSPARENT);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Let content extend into the display cutout: SHORT_EDGES before
        // API 30, ALWAYS from API 30 on.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        android.view.WindowManager.LayoutParams lp = w.getAttributes();
        // Attributes are written only when the mode differs, avoiding a needless window update.
        if (lp.layoutInDisplayCutoutMode != mode) {
          lp.layoutInDisplayCutoutMode = mode;
          w.setAttributes(lp);
        }
      }

      // No contrast scrim behind the transparent bars.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        w.setStatusBarContrastEnforced(false);
        w.setNavigationBarContrastEnforced(false);
      }
    } catch (Exception ignored) {}

    // Lock WebView text zoom at 100%, ignoring the system font size setting.
    try {
      WebView webViewForZoom = bridge != null ? bridge.getWebView() : null;
      if (webViewForZoom != null) {
        webViewForZoom.getSettings().setTextZoom(100);
      }
    } catch (Exception error) {
      Log.w("Chat", "lockWebViewTextZoom failed: " + error.getMessage());
    }

    // Make sure at least one launcher alias is enabled; otherwise re-enable
    // LauncherDefault.
    try {
      android.content.pm.PackageManager pm = getPackageManager();
      String packageName = getPackageName();
      boolean anyEnabled = false;
      // An alias counts as enabled when it is explicitly enabled, or when it is LauncherDefault in
      // its DEFAULT state. E.g. all aliases DEFAULT means LauncherDefault matches and nothing
      // changes; LauncherDefault disabled and the rest DEFAULT means none match and
      // LauncherDefault is re-enabled.
      for (String alias : launcherAliases) {
        android.content.ComponentName cn = new android.content.ComponentName(
          packageName,
          packageName + "." + alias
        );
        int state = pm.getComponentEnabledSetting(cn);
        if (
          state == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
          (state == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && "LauncherDefault".equals(alias))
        ) {
          anyEnabled = true;
          break;
        }
      }
      if (!anyEnabled) {
        android.content.ComponentName cn = new android.content.ComponentName(
          packageName,
          packageName + "." + "LauncherDefault"
        );
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(
          cn,
          android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          android.content.pm.PackageManager.DONT_KILL_APP
        );
        Log.w("Chat", "No launcher alias enabled; re-enabled LauncherDefault");
      }
    } catch (Exception error) {
      Log.w("Chat", "ensureLauncherAliasEnabled failed: " + error.getMessage());
    }

    // Initialized before the handlers below, which call EmergencyAlerts methods.
    EmergencyAlerts.initialize(this);

    // Each handler checks its own action or extras and returns early when the intent is not for
    // it, so all of them can run on every intent.
    handleDeepLink(getIntent());
    handleEmergencyIntent(getIntent());
    handleShareIntent(getIntent());
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent rather than the launch one.
    setIntent(intent);
    handleDeepLink(intent);
    handleCallIntent(intent);
    handleEmergencyIntent(intent);
    handleShareIntent(intent);
  }

  @Override
  public final void onResume() {
    super.onResume();
    AppVisibility.setForeground(this, true);
    BackgroundServiceController.scheduleMaintenance(this);
    // Outside PiP, or before API 26 where the check is unavailable, the page is told PiP is off,
    // e.g. after returning from a PiP window.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode()) {
      dispatchPipState(false);
    }
    // Dispatches the call action last stored by persistCallAction, e.g. one written by
    // handleCallIntent during onCreate.
    NativeBridgePlugin.dispatchCallAction(
      NativeBridgePlugin.readPendingCallAction(this)
    );
  }

  @Override
  public final void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPip, newConfig);
    dispatchPipState(isInPip);
  }

  @Override
  public final void onPictureInPictureUiStateChanged(PictureInPictureUiState state) {
    super.onPictureInPictureUiStateChanged(state);
    // The UI state callback arrives before the mode change, so the web layer can adjust before the
    // window shrinks; the callback's isTransitioningToPip needs API 35.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
      state.isTransitioningToPip()
    ) {
      dispatchPipState(true);
    }
  }

  @Override
  public final void onUserLeaveHint() {
    super.onUserLeaveHint();
    // The page is told first, before any manual entry below.
    if (autoEnterPip) dispatchPipState(true);
    // Manual entry only happens on API 26–30: below O there is no PiP, and from S the system
    // enters automatically using the flag set in buildPipParams.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
        !autoEnterPip) return;
    try {
      // Any failure to enter PiP is swallowed and the activity stays in normal mode.
      enterPictureInPictureMode(buildPipParams());
    } catch (Exception ignored) {}
  }

  /** Notifies the web layer whether the activity is in picture-in-picture mode. */
  public final void dispatchPipState(boolean active) {
    if (bridge != null) {
      WebView webView = bridge.getWebView();
      if (webView != null) {
        // active is a boolean, so the concatenated script always carries a literal true or false
        // in detail.active.
        webView.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('chat-native-pip', {detail:{active:" + active + "}}))",
          null
        );
      }
    }
  }

  /**
   * PictureInPictureParams.Builder needs API 26; the only caller here reaches it on API 26–30, and
   * setAutoEnterEnabled is applied only on API 31+.
   */
  public final PictureInPictureParams buildPipParams() {
    PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
      .setAspectRatio(new Rational(aspectWidth, aspectHeight));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      b.setAutoEnterEnabled(autoEnterPip);
    }
    return b.build();
  }

  /**
   * Toggles showing over the lock screen, turning the screen on and keeping it on; API 27+ uses
   * the activity methods, older versions use window flags, and false reverses all three.
   */
  public final void setCallScreenMode(boolean active) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(active);
        setTurnScreenOn(active);
      } else if (active) {
        getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
      } else {
        getWindow().clearFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
      }
      if (active) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    } catch (Exception error) {
      Log.w("Chat", "Could not update call screen mode: " + error.getMessage());
    }
  }

  public final void handleCallIntent(Intent intent) {
    // Only intents flagged chat_call_event are handled; an expired one has the flag removed, so a
    // later pass over the same intent returns here.
    if (intent == null || !intent.getBooleanExtra("chat_call_event", false)) {
      return;
    }
    if (isCallExpired(intent)) {
      intent.removeExtra("chat_call_event");
      return;
    }
    String callId = clampText(intent.getStringExtra("call_id"));
    String title = clampText(intent.getStringExtra("call_title"));
    String action = intent.getStringExtra("call_action");
    // Any other or missing action becomes "open", e.g. null becomes "open".
    if (
      !"answer".equals(action) &&
      !"decline".equals(action) &&
      !"end".equals(action)
    ) {
      action = "open";
    }
    boolean isVideo = intent.getBooleanExtra("call_is_video", false);
    int notificationId = intent.getIntExtra("call_notification_id", -1);
    if (
      "decline".equals(action) ||
      "end".equals(action)
    ) {
      // The foreground service is stopped only when its state names this call id, so declining
      // call B leaves call A's service running.
      JSONObject state = CallForegroundService.getCallState();
      if (callId.equals(state.optString("callId", ""))) {
        stopService(new Intent(this, CallForegroundService.class));
      }
      // Call-screen mode is cleared when no call is running or the running one is this call;
      // another active call keeps the lock-screen flags.
      if (
        !state.optBoolean("running", false) ||
        callId.equals(state.optString("callId", ""))
      ) {
        setCallScreenMode(false);
      }
    } else {
      setCallScreenMode(true);
      // With an expiry, an AlertDismissListener with argument 1 is posted to the main thread for
      // that time; an expiry already past gives a delay of 0, e.g. expiresAt 5000 ms behind now
      // means it runs at once.
      long expiresAt = intent.getLongExtra("call_expires_at", 0);
      if (expiresAt > 0) {
        new Handler(Looper.getMainLooper()).postDelayed(
          new AlertDismissListener(this, callId, 1),
          Math.max(0L, expiresAt - System.currentTimeMillis())
        );
      }
    }
    // Only answer, decline or end with a positive notification id suppress the call and cancel its
    // notification; "open" and the default -1 skip this.
    if (
      notificationId > 0 &&
      ("answer".equals(action) || "decline".equals(action) || "end".equals(action))
    ) {
      CallSuppression.suppressCall(this, callId);
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        manager.cancel(notificationId);
      }
    }
    // Empty callId or title are left out rather than sent as empty strings; expiresAt falls back
    // to now + 60 s when the extra is absent.
    JSONObject callJson = new JSONObject();
    try {
      callJson.put("type", "call");
      if (!callId.isEmpty()) callJson.put("callId", callId);
      if (!title.isEmpty()) callJson.put("title", title);
      callJson.put("isVideo", isVideo);
      callJson.put("action", action);
      callJson.put("expiresAt", intent.getLongExtra(
        "call_expires_at",
        System.currentTimeMillis() + 60_000
      ));
    } catch (Exception ignored) {}
    // The value returned by persistCallAction is what gets dispatched; onResume reads the same
    // stored action.
    NativeBridgePlugin.dispatchCallAction(
      NativeBridgePlugin.persistCallAction(this, callJson)
    );
    // Clearing the flag means a repeat pass over this intent returns at the first check.
    intent.removeExtra("chat_call_event");
  }

  public final void handleDeepLink(Intent intent) {
    // Only VIEW intents with the wchat or chat scheme, in any case, or https links to the app host
    // go on; anything else is ignored.
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri data = intent.getData();
    if (data == null) return;

    String scheme = data.getScheme();
    String host = data.getHost();
    boolean isNativeScheme = "wchat".equalsIgnoreCase(scheme) || "chat".equalsIgnoreCase(scheme);
    boolean isUniversal = "https".equalsIgnoreCase(scheme) && "app.example".equalsIgnoreCase(host);
    if (!isNativeScheme && !isUniversal) return;

    String url = data.toString();
    // Stored as pending_deep_link so the page can read it later even if it misses the window
    // event; apply() writes asynchronously.
    getSharedPreferences("chat_prefs", MODE_PRIVATE)
      .edit()
      .putString("pending_deep_link", url)
      .apply();

    try {
      if (bridge != null) {
        // The URL is JSON-quoted so quotes or backslashes in it cannot break the event payload.
        bridge.triggerWindowJSEvent("chatDeepLink", "{ \"url\": " + DeviceContacts.quoteJsonString(url) + " }");
      }
    } catch (Exception error) {
      Log.w("Chat", "Could not dispatch deep link to web layer: " + error.getMessage());
    }
  }

  public final void handleEmergencyIntent(Intent intent) {
    if (intent == null) return;
    boolean isFullScreen = intent.getBooleanExtra("chat_emergency_alert", false);
    String payload = intent.getStringExtra("emergency_payload");
    // Without a payload extra, rebuild the payload from the individual extras.
    if (!isFullScreen && (payload == null || payload.isEmpty())) return;
    if (payload == null || payload.isEmpty()) {
      JSONObject rebuilt = new JSONObject();
      try {
        rebuilt.put("type", "emergency_alert");
        // emergency is the string "true", not a boolean; only non-empty extras are copied, so
        // missing ones are left out.
        rebuilt.put("emergency", "true");
        putIfNotEmpty("id", intent.getStringExtra("id"), rebuilt);
        putIfNotEmpty("alertId", intent.getStringExtra("alertId"), rebuilt);
        putIfNotEmpty("title", intent.getStringExtra("title"), rebuilt);
        putIfNotEmpty("content", intent.getStringExtra("content"), rebuilt);
        putIfNotEmpty("body", intent.getStringExtra("body"), rebuilt);
        putIfNotEmpty("color", intent.getStringExtra("color"), rebuilt);
      } catch (Exception ignored) {}
      payload = rebuilt.toString();
    }
    if (payload == null || payload.isEmpty()) return;

    try {
      // Parsed once to filter: expired or already dismissed alerts return before the window is
      // touched, and invalid JSON returns too.
      JSONObject data = new JSONObject(payload);
      if (EmergencyAlerts.isUserExpired(data)) return;
      String msgId = EmergencyAlerts.getAlertId(data);
      if (EmergencyAlerts.isAlertDismissed(this, msgId)) return;
    } catch (Exception ignored) {
      // Not valid JSON; nothing to show.
      return;
    }
    try {
      // Route volume keys to the alarm stream, keep the screen on and show
      // the activity over the lock screen.
      setVolumeControlStream(AudioManager.STREAM_ALARM);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true);
        setTurnScreenOn(true);
      } else {
        getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
      }
    } catch (Exception prepErr) {
      Log.w("Chat", "prepareEmergencyWindow failed: " + prepErr.getMessage());
    }
    try {
      JSONObject data = new JSONObject(payload);
      // Acknowledged is reset to false before shouldPresent, so a re-received alert starts out
      // unacknowledged.
      EmergencyAlerts.setAcknowledged(this, EmergencyAlerts.getAlertId(data), false);
      // If shouldPresent declines, the siren, overlay and web event are skipped, but the window
      // changes above stay applied.
      if (!EmergencyAlerts.shouldPresent(this, data)) return;
      // Start the siren for this alert.
      EmergencySirenService.startAlert(this, EmergencyAlerts.getAlertId(data), data.optLong("expiresAt", 0L));

      // The overlay task is posted to the UI thread; the web layer then gets the full payload as
      // its own event.
      runOnUiThread(new EmergencyAlertTask(this, EmergencyAlerts.getAlertId(data), data));

      try {
        if (bridge != null) {
          bridge.triggerWindowJSEvent("chatEmergencyAlert", data.toString());
        }
      } catch (Exception error) {
        Log.w("Chat", "Could not dispatch emergency alert to web layer: " + error.getMessage());
      }
      // Extras are removed only after a full pass; an early return or a throw leaves them on the
      // intent.
      intent.removeExtra("chat_emergency_alert");
      intent.removeExtra("emergency_payload");
    } catch (Exception ex) {
      // ignore malformed payloads
    }
  }

  /**
   * Handles content shared into the app from other Android apps (ACTION_SEND /
   * ACTION_SEND_MULTIPLE). The text and file descriptions are stored in
   * SharedPreferences and forwarded to the web layer.
   */
  public final void handleShareIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

    CharSequence rawText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    String text = rawText == null ? "" : rawText.toString();

    java.util.List<Uri> uris = new java.util.ArrayList<>();
    if (Intent.ACTION_SEND.equals(action)) {
      Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (single != null) uris.add(single);
    } else {
      java.util.ArrayList<Uri> multiple = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (multiple != null) uris.addAll(multiple);
    }

    JSONArray filesArray = new JSONArray();
    // Only the read-grant bit of the incoming flags is requested when persisting each URI.
    int flags = intent.getFlags();
    for (Uri uri : uris) {
      try {
        // Each URI is captured on its own, so a failing one is logged and skipped while the rest
        // are still sent; an unknown mime becomes an empty string.
        String name = resolveFileName(uri);
        String mime = getContentResolver().getType(uri);
        try {
          getContentResolver().takePersistableUriPermission(
            uri,
            flags & Intent.FLAG_GRANT_READ_URI_PERMISSION
          );
        } catch (Exception ignored) {
          // Not every share source allows persisting the URI grant.
        }
        JSONObject fileJson = new JSONObject();
        fileJson.put("name", name);
        fileJson.put("mime", mime == null ? "" : mime);
        fileJson.put("path", uri.toString());
        fileJson.put("size", resolveFileSize(uri));
        filesArray.put(fileJson);
      } catch (Exception error) {
        Log.w("Chat", "share file capture failed: " + error.getMessage());
      }
    }

    // Nothing is stored or sent when there is neither text nor a captured file.
    if (text.isEmpty() && filesArray.length() == 0) return;

    // Both keys are written together, replacing any earlier pending share.
    getSharedPreferences("chat_prefs", MODE_PRIVATE)
      .edit()
      .putString("pending_share_text", text)
      .putString("pending_share_files", filesArray.toString())
      .apply();

    JSONObject sharePayload = new JSONObject();
    try {
      sharePayload.put("text", text);
      sharePayload.put("files", filesArray);
    } catch (Exception ignored) {}
    try {
      if (bridge != null) {
        bridge.triggerWindowJSEvent("chatShareReceived", sharePayload.toString());
      }
    } catch (Exception error) {
      Log.w("Chat", "Could not dispatch shared content to web layer: " + error.getMessage());
    }
  }

  public final void dismissAcknowledgedAlert(String alertId) {
    // Strips one leading "emergency:" prefix, e.g. "emergency:42" becomes "42"; null becomes
    // empty. The listener then runs on the UI thread with argument 0.
    String msgId = alertId != null ? alertId.replaceFirst("^emergency:", "") : "";
    runOnUiThread(new AlertDismissListener(this, msgId, 0));
  }

  /** Removes the emergency overlay when it belongs to this alert id. */
  public final void dismissEmergencyScreen(String alertId) {
    // A mismatched id leaves the overlay shown, e.g. a dismissal for an older alert while a newer
    // one is displayed.
    if (emergencyOverlay == null || !overlayAlertId.equals(alertId)) return;
    android.view.ViewGroup root = findViewById(android.R.id.content);
    if (root != null) root.removeView(emergencyOverlay);
    emergencyOverlay = null;
    overlayAlertId = "";
    // Restores default volume-key routing and stops keeping the screen on, undoing those two steps
    // from handleEmergencyIntent.
    setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public static void putIfNotEmpty(String key, String value, JSONObject object) {
    // Null or empty values are skipped so absent extras never appear as keys.
    if (value == null || value.isEmpty()) return;
    try { object.put(key, value); } catch (Exception ignored) {}
  }

  /**
   * Trims, then cuts to at most 160 chars; null becomes "". E.g. a 200-char trimmed id keeps its
   * first 160 chars.
   */
  public static String clampText(String value) {
    if (value == null) return "";
    String trimmed = value.trim();
    if (trimmed.length() <= 160) return trimmed;
    return trimmed.substring(0, 160);
  }

  public final boolean isCallExpired(Intent intent) {
    // A missing or zero call_expires_at means never expired; otherwise the call is expired once
    // that time has passed or its id was suppressed, as handleCallIntent does after answer,
    // decline or end. E.g. expiry 1000 ms ahead and not suppressed returns false.
    long expiresAt = intent.getLongExtra("call_expires_at", 0);
    if (expiresAt == 0) {
      return false;
    }
    String callId = clampText(intent.getStringExtra("call_id"));
    return (
      expiresAt <= System.currentTimeMillis() ||
      CallSuppression.isCallSuppressed(this, callId)
    );
  }

  /** Content URI → original display name ("photo.jpg"); falls back to the path segment. */
  public final String resolveFileName(Uri uri) {
    String name = null;
    if ("content".equals(uri.getScheme())) {
      android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null);
      if (cursor != null) {
        // The cursor is closed even when reading from it throws.
        try {
          int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
          // Reads the display-name column from the first row when the provider offers that column.
          if (index >= 0 && cursor.moveToFirst()) name = cursor.getString(index);
        } finally {
          cursor.close();
        }
      }
    } else {
      name = uri.getLastPathSegment();
    }
    if (name == null || name.isEmpty()) name = "file";
    // The characters \ / : * ? " < > | become "_", e.g. "a/b:c.txt" becomes "a_b_c.txt".
    return name.replaceAll("[\\\\/:*?\"<>|]", "_");
  }

  /** Content URI → original byte size, or 0 when unknown. */
  public final long resolveFileSize(Uri uri) {
    long size = 0;
    if ("content".equals(uri.getScheme())) {
      android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null);
      if (cursor != null) {
        try {
          int index = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
          if (index >= 0 && cursor.moveToFirst()) size = cursor.getLong(index);
        } catch (Exception ignored) {
          size = 0;
        } finally {
          cursor.close();
        }
      }
    } else {
      try {
        // A URI that is not content is read as a local file path, and its length counts only when
        // the file exists.
        java.io.File file = new java.io.File(uri.getPath());
        if (file.exists()) size = file.length();
      } catch (Exception ignored) {}
    }
    // Negative sizes reported by a provider are clamped to 0.
    return Math.max(0, size);
  }
}
