package ru.norreno.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web layer's way into the native code: launch data, push registration, background state,
 * widgets, contacts, location shares, calls, emergency alerts, picture-in-picture, the local
 * proxy, uploads, nearby transfers, the clipboard and updates. Native events reach the web layer
 * as window events on the bridge.
 */
@CapacitorPlugin(
    name = "NativeBridge",
    permissions = {
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
        ),
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS }),
        @Permission(alias = "nearby", strings = { Manifest.permission.NEARBY_WIFI_DEVICES })
    }
)
public class NativeBridgePlugin extends Plugin {
    private static final String PREFS = "chat_prefs";
    private static final String PENDING_CALL_ACTION = "pending_call_action";

    /** The plugin of the bridge now on screen, for events raised outside a plugin call. */
    public static volatile NativeBridgePlugin instance;
    // Static, so every plugin instance shares the same proxy server.
    public static LocalProxyServer localProxy;

    // With one thread, tasks submitted here run one after another in submission order: contact
    // lookups, audio device switches, proxy tests and update downloads.
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // The most recently loaded plugin receives every event raised from native code.
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Only the plugin that set the field clears it, so a newer bridge that already loaded
        // keeps its reference when an older one is destroyed.
        if (instance == this) instance = null;
    }

    // ---- Events raised by native code ----

    public static void dispatchWindowEvent(String name, JSONObject data) {
        // The field is read once into a local, so a concurrent destroy cannot clear it between the
        // check and the use.
        NativeBridgePlugin plugin = instance;
        // With no bridge on screen the event is dropped, not queued. Call actions that must
        // survive are kept with persistCallAction.
        if (plugin == null || data == null || plugin.getBridge() == null) return;
        plugin.getBridge().triggerWindowJSEvent(name, data.toString());
    }

    public static void dispatchCallAction(JSONObject action) {
        dispatchWindowEvent("chatCallAction", action);
    }

    /** Keeps the call action until the web layer takes it with getPendingLaunchData. */
    public static JSONObject persistCallAction(Context context, JSONObject action) {
        // commit writes synchronously, so the action is on disk before this method returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PENDING_CALL_ACTION, action.toString()).commit();
        return action;
    }

    public static JSONObject readPendingCallAction(Context context) {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PENDING_CALL_ACTION, null);
        try {
            // Stored text that no longer parses counts as no pending action, so
            // getPendingLaunchData still resolves.
            return stored == null ? null : new JSONObject(stored);
        } catch (JSONException unreadable) {
            return null;
        }
    }

    public static void dispatchEmergencySilenced(String alertId) {
        dispatchWindowEvent("chatEmergencySilenced", alertEvent(alertId));
    }

    public static void dispatchEmergencyCancelled(String alertId) {
        dispatchWindowEvent("chatEmergencyCancelled", alertEvent(alertId));
    }

    public static void dispatchNearbyEvent(String type, JSONObject data) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type).put("data", data);
        } catch (JSONException ignored) {
        }
        dispatchWindowEvent("chatNearby", event);
    }

    private static JSONObject alertEvent(String alertId) {
        try {
            return new JSONObject().put("alertId", alertId);
        } catch (JSONException impossible) {
            return new JSONObject();
        }
    }

    private static JSObject toJS(JSONObject json) {
        try {
            return JSObject.fromJSONObject(json);
        } catch (JSONException impossible) {
            return new JSObject();
        }
    }

    // ---- Launch data ----

    @PluginMethod
    public void getPendingLaunchData(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject result = new JSObject();
        try {
            result.put("deepLink", preferences.getString("pending_deep_link", null));
            result.put("shareText", preferences.getString("pending_share_text", null));
            // Missing shared files read as an empty array, never as null.
            result.put("shareFiles", new JSArray(preferences.getString("pending_share_files", "[]")));
            result.put("callAction", readPendingCallAction(getContext()));
        } catch (JSONException error) {
            call.reject("Pending launch data unreadable", error);
            return;
        }
        // The stored launch data is removed only after every value has been read. A read failure
        // keeps it for the next call, and a successful read hands each item to the web layer once.
        preferences.edit().remove("pending_deep_link").remove("pending_share_text")
            .remove("pending_share_files").remove(PENDING_CALL_ACTION).commit();
        call.resolve(result);
    }

    // ---- Push ----

    @PluginMethod
    public void registerPush(PluginCall call) {
        try {
            PushRegistry.registerDevice(getContext(), call.getString("deviceId"), call.getArray("accounts", new JSArray()), call.getString("token"));
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void removePushAccount(PluginCall call) {
        String accountId = call.getString("accountId");
        try {
            PushRegistry.removeAccount(getContext(), accountId);
            // Registration is removed first, then the account's stored notifications and widget
            // data. A failure partway rejects the call, but the earlier steps stay done.
            PushInboxHelper.clearOwner(getContext(), accountId);
            ChatWidgetProvider.clearForOwner(getContext(), accountId);
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void setPushKeepAlive(PluginCall call) {
        try {
            // A missing or null flag counts as false.
            PushRegistry.setKeepAliveEnabled(getContext(), Boolean.TRUE.equals(call.getBoolean("enabled", false)));
            call.resolve();
        } catch (RuntimeException error) {
            call.reject(error.getMessage(), error);
        }
    }

    // ---- Background state and widgets ----

    @PluginMethod
    public void getBackgroundDiagnostics(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("state", BackgroundServiceController.buildState(getContext()));
            result.put("events", BackgroundServiceController.events(getContext()));
            call.resolve(result);
        } catch (JSONException error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void updateWidgetSnapshot(PluginCall call) {
        try {
            ChatWidgetProvider.saveSnapshot(getContext(), call.getObject("snapshot", new JSObject()));
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    // ---- Contacts ----

    @PluginMethod
    public void loadContacts(PluginCall call) {
        try {
            call.resolve(DeviceContacts.loadContacts(getContext()));
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void syncContacts(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            // The callback receives this same call once the user has answered the permission
            // prompt.
            requestPermissionForAlias("contacts", call, "contactsPermissionResult");
            return;
        }
        contactsPermissionResult(call);
    }

    @PermissionCallback
    private void contactsPermissionResult(PluginCall call) {
        try {
            call.resolve(DeviceContacts.syncContacts(getContext()));
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void pickContacts(PluginCall call) {
        startActivityForResult(call, new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), "pickContactsResult");
    }

    @ActivityCallback
    private void pickContactsResult(PluginCall call, ActivityResult result) {
        // A cancelled picker or an empty result falls back to the full contact list, so the call
        // is still answered.
        Uri picked = result.getResultCode() == Activity.RESULT_OK && result.getData() != null ? result.getData().getData() : null;
        if (picked == null) {
            loadContacts(call);
            return;
        }
        // The lookup runs on the single background thread, off the main thread and one at a time.
        executor.execute(() -> forwardPickContactsResult(this, call, picked));
    }

    /** Adds the picked contact to the selected ones. */
    public static void forwardPickContactsResult(NativeBridgePlugin plugin, PluginCall call, Uri picked) {
        try {
            JSArray contacts = DeviceContacts.queryContacts(plugin.getContext(), picked);
            call.resolve(DeviceContacts.selectContacts(plugin.getContext(), contacts));
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    // ---- Location shares ----

    @PluginMethod
    public void startLocationShare(PluginCall call) {
        try {
            BackgroundDatabase.getInstance(getContext()).upsertShare(call.getObject("share", new JSObject()));
            boolean started = LiveLocationService.startService(getContext(), true, false);
            call.resolve(new JSObject().put("started", started));
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void stopLocationShare(PluginCall call) {
        // A missing chatId becomes an empty string here, while stopAllLocationShares passes null
        // for both values.
        LiveLocationService.stopAllShares(getContext(), call.getString("chatId", ""), call.getString("shareId"));
        call.resolve();
    }

    @PluginMethod
    public void stopAllLocationShares(PluginCall call) {
        LiveLocationService.stopAllShares(getContext(), null, null);
        call.resolve();
    }

    @PluginMethod
    public void stopOtherLocationShares(PluginCall call) {
        LiveLocationService.stopOtherShares(getContext(), call.getString("ownerId"));
        call.resolve();
    }

    // ---- Dialogs: 0 live-location access, 1 live-location battery, 2 power saver ----

    @PluginMethod
    public void showLiveLocationAccessDialog(PluginCall call) {
        showDialog(call, 0, "Доступ к геолокации",
            "Чтобы передавать местоположение в фоне, разрешите доступ к геолокации.");
    }

    @PluginMethod
    public void showLiveLocationBatteryDialog(PluginCall call) {
        showDialog(call, 1, "Работа в фоне",
            "Чтобы передача местоположения не прерывалась, снимите для В.Чат ограничения экономии заряда.");
    }

    @PluginMethod
    public void showPowerSaverDialog(PluginCall call) {
        showDialog(call, 2, "Режим энергосбережения",
            "Режим энергосбережения может задерживать уведомления и передачу местоположения.");
    }

    // All three listeners get the call, so the positive, negative and cancel paths each have a way
    // to answer it. The dialog is built and shown on the UI thread.
    private void showDialog(PluginCall call, int kind, String title, String message) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Открыть настройки", new NativeBridgeClickListener(this, call, kind))
            .setNegativeButton("Не сейчас", new NativeBridgeDialogListener(kind, call))
            .setOnCancelListener(new CancelCallbackListener(kind, call))
            .show());
    }

    private static void settle(PluginCall call, boolean accepted) {
        call.resolve(new JSObject().put("accepted", accepted));
    }

    public static void forwardLiveLocationAccessPositive(NativeBridgePlugin plugin, PluginCall call, DialogInterface dialog, int which) {
        // The call stays open while the system permission prompt shows; locationPermissionResult
        // answers it.
        plugin.requestPermissionForAlias("location", call, "locationPermissionResult");
    }

    @PermissionCallback
    private void locationPermissionResult(PluginCall call) {
        // accepted is true because the positive button was pressed. granted reports the real
        // outcome and is false when the prompt was declined.
        call.resolve(new JSObject().put("accepted", true).put("granted", getPermissionState("location") == PermissionState.GRANTED));
    }

    public static void forwardLiveLocationBatteryPositive(NativeBridgePlugin plugin, PluginCall call, DialogInterface dialog, int which) {
        // The package URI names this app as the one to exempt from battery optimisation.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + plugin.getContext().getPackageName()));
        openSettings(plugin, call, intent);
    }

    public static void forwardPowerSaverPositive(NativeBridgePlugin plugin, PluginCall call, DialogInterface dialog, int which) {
        openSettings(plugin, call, new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
    }

    private static void openSettings(NativeBridgePlugin plugin, PluginCall call, Intent intent) {
        try {
            plugin.getActivity().startActivity(intent);
            // accepted true means only that the settings screen opened, not that anything was
            // changed there.
            settle(call, true);
        } catch (RuntimeException error) {
            // A device with no screen for this intent rejects the call instead of crashing,
            // because startActivity throws ActivityNotFoundException.
            call.reject("Settings screen unavailable", error);
        }
    }

    public static void forwardLiveLocationAccessNegative(PluginCall call, DialogInterface dialog, int which) {
        settle(call, false);
    }

    public static void forwardLiveLocationBatteryNegative(PluginCall call, DialogInterface dialog, int which) {
        settle(call, false);
    }

    public static void forwardPowerSaverNegative(PluginCall call, DialogInterface dialog, int which) {
        settle(call, false);
    }

    public static void forwardLiveLocationAccessCancel(PluginCall call, DialogInterface dialog) {
        settle(call, false);
    }

    public static void forwardLiveLocationBatteryCancel(PluginCall call, DialogInterface dialog) {
        settle(call, false);
    }

    public static void forwardPowerSaverCancel(PluginCall call, DialogInterface dialog) {
        settle(call, false);
    }

    // ---- Calls ----

    @PluginMethod
    public void startCallService(PluginCall call) {
        CallForegroundService.startCall(getContext(), call.getString("callId"), call.getString("title"),
            Boolean.TRUE.equals(call.getBoolean("isVideo", false)));
        call.resolve();
    }

    @PluginMethod
    public void endCallService(PluginCall call) {
        getContext().stopService(new Intent(getContext(), CallForegroundService.class));
        call.resolve();
    }

    @PluginMethod
    public void setCallSpeaker(PluginCall call) {
        call.resolve(toJS(CallForegroundService.setSpeakerRoute(Boolean.TRUE.equals(call.getBoolean("enabled", false)))));
    }

    @PluginMethod
    public void getCallAudioDevices(PluginCall call) {
        AudioManager audio = getContext().getSystemService(AudioManager.class);
        // From Android 12 the list holds the devices usable for calls. Earlier versions list every
        // output device instead.
        List<AudioDeviceInfo> devices = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? audio.getAvailableCommunicationDevices()
            : Arrays.asList(audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        JSArray list = new JSArray();
        for (AudioDeviceInfo device : devices) {
            // The id is sent as a string, the same form setCallAudioDevice reads back.
            list.put(new JSObject().put("id", String.valueOf(device.getId())).put("type", device.getType())
                .put("name", CallForegroundService.describeDevice(device)));
        }
        call.resolve(new JSObject().put("devices", list).put("state", toJS(CallForegroundService.getCallState())));
    }

    @PluginMethod
    public void setCallAudioDevice(PluginCall call) {
        String deviceId = call.getString("deviceId", "");
        // The handler is bound to the main looper, so the answer is posted from the main thread
        // after the switch finishes on the executor.
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> forwardSetCallAudioDevice(this, deviceId, call, main));
    }

    /** Switches the call to the device off the main thread and answers on the given handler. */
    public static void forwardSetCallAudioDevice(NativeBridgePlugin plugin, String deviceId, PluginCall call, Handler handler) {
        JSONObject state = CallForegroundService.selectCallDevice(deviceId);
        // The state is computed on the background thread; only the resolve is posted to the
        // handler.
        handler.post(() -> call.resolve(toJS(state)));
    }

    @PluginMethod
    public void getCallState(PluginCall call) {
        call.resolve(toJS(CallForegroundService.getCallState()));
    }

    // ---- Emergency alerts ----

    @PluginMethod
    public void dismissEmergencyAlert(PluginCall call) {
        String alertId = call.getString("alertId", "");
        EmergencyAlerts.dismissAlert(getContext(), alertId);
        // The on-screen alert is closed too, but only when the host activity is a MainActivity.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).dismissAcknowledgedAlert(alertId);
        call.resolve();
    }

    @PluginMethod
    public void getPendingEmergencyAlert(PluginCall call) {
        JSONObject alert = EmergencyAlerts.loadPendingAlert(getContext());
        // With nothing pending, the result holds alert as null rather than leaving the key out.
        call.resolve(new JSObject().put("alert", alert == null ? null : toJS(alert)));
    }

    // ---- Picture-in-picture ----

    @PluginMethod
    public void setPictureInPicture(PluginCall call) {
        MainActivity activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> {
            try {
                // Each option left out keeps the activity's current value, so a caller can change
                // one setting alone.
                activity.autoEnterPip = Boolean.TRUE.equals(call.getBoolean("autoEnter", activity.autoEnterPip));
                activity.aspectWidth = call.getInt("aspectWidth", activity.aspectWidth);
                activity.aspectHeight = call.getInt("aspectHeight", activity.aspectHeight);
                // The fields are changed and the params rebuilt together on the UI thread, so the
                // applied params match the fields.
                activity.setPictureInPictureParams(activity.buildPipParams());
                call.resolve();
            } catch (RuntimeException error) {
                call.reject(error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void enterPictureInPicture(PluginCall call) {
        MainActivity activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> {
            try {
                NotificationChannels.enterPictureInPicture(activity, activity.buildPipParams());
                call.resolve();
            } catch (RuntimeException error) {
                call.reject(error.getMessage(), error);
            }
        });
    }

    // ---- Local proxy ----

    @PluginMethod
    public void setLocalProxy(PluginCall call) {
        try {
            // Any earlier server is stopped first, so only one listens at a time. If the new one
            // then fails to start, none is running.
            stopLocalProxy();
            LocalProxyServer server = new LocalProxyServer(call.getString("host"), call.getInt("port", 1080),
                call.getString("username"), call.getString("password"));
            int port = server.start();
            // The field is set only after start returned a port, so a failed start leaves it null.
            localProxy = server;
            // Without proxy-override support the server still runs but WebView traffic does not
            // pass through it. applied tells the caller which case happened.
            boolean applied = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
            if (applied) {
                ProxyController.getInstance().setProxyOverride(
                    new ProxyConfig.Builder().addProxyRule("127.0.0.1:" + port).build(), Runnable::run, () -> {});
            }
            call.resolve(new JSObject().put("port", port).put("applied", applied));
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void clearLocalProxy(PluginCall call) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // The override is cleared before the server stops, so WebView requests are not sent to
            // a port that has already closed.
            ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> {});
        }
        stopLocalProxy();
        call.resolve();
    }

    // Synchronized on the class, so two stops cannot interleave.
    private static synchronized void stopLocalProxy() {
        if (localProxy != null) localProxy.stop();
        localProxy = null;
    }

    @PluginMethod
    public void testLocalProxy(PluginCall call) {
        // Runs on the background thread because the test opens network connections. The port
        // defaults to 1080 and the target to example.com on 443.
        executor.execute(() -> call.resolve(new JSObject().put("ok", LocalProxyServer.testSocks5(
            call.getString("host"), call.getInt("port", 1080), call.getString("username"), call.getString("password"),
            call.getString("targetHost", "example.com"), call.getInt("targetPort", 443)))));
    }

    // ---- Uploads ----

    @PluginMethod
    public void startUploadService(PluginCall call) {
        NotificationChannels.startForegroundServiceCompat(getContext(), new Intent(getContext(), UploadForegroundService.class));
        call.resolve();
    }

    @PluginMethod
    public void stopUploadService(PluginCall call) {
        getContext().stopService(new Intent(getContext(), UploadForegroundService.class));
        call.resolve();
    }

    // ---- Nearby ----

    @PluginMethod
    public void startNearby(PluginCall call) {
        NotificationChannels.startForegroundServiceCompat(getContext(), new Intent(getContext(), NearbyForegroundService.class)
            .putExtra("host", Boolean.TRUE.equals(call.getBoolean("host", false))));
        call.resolve();
    }

    @PluginMethod
    public void stopNearby(PluginCall call) {
        getContext().stopService(new Intent(getContext(), NearbyForegroundService.class));
        call.resolve();
    }

    private static NearbyForegroundService runningNearby(PluginCall call) {
        NearbyForegroundService service = NearbyForegroundService.instance;
        // Rejects the call and returns null. Every caller must then return without resolving.
        if (service == null) call.reject("Nearby service not running");
        return service;
    }

    @PluginMethod
    public void discoverNearby(PluginCall call) {
        NearbyForegroundService service = runningNearby(call);
        if (service == null) return;
        service.discoverPeers();
        call.resolve();
    }

    @PluginMethod
    public void connectNearby(PluginCall call) {
        NearbyForegroundService service = runningNearby(call);
        if (service == null) return;
        service.connectPeer(call.getString("address", ""));
        call.resolve();
    }

    @PluginMethod
    public void sendNearbyFile(PluginCall call) {
        NearbyForegroundService service = runningNearby(call);
        if (service == null) return;
        service.sendFile(call.getString("path", ""), call.getString("fileName"), call.getString("mime"),
            call.getString("chatId"), call.getString("transferId"));
        call.resolve();
    }

    @PluginMethod
    public void getNearbyStatus(PluginCall call) {
        NearbyForegroundService service = NearbyForegroundService.instance;
        // With no running service the status holds only running false.
        call.resolve(service == null ? new JSObject().put("running", false) : toJS(service.buildStatus()));
    }

    // ---- Clipboard (kind 0) and update download (kind 1) ----

    @PluginMethod
    public void writeClipboardText(PluginCall call) {
        // The clipboard is written from the UI thread.
        getActivity().runOnUiThread(new NativeBridgeRunnable(this, call.getString("text", ""), call, 0));
    }

    public static void forwardWriteClipboardText(NativeBridgePlugin plugin, String text, PluginCall call) {
        ClipboardManager clipboard = plugin.getContext().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        call.resolve();
    }

    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        // Builds that disallow APK updates reject before anything is queued.
        if (!BuildConfig.ALLOW_APK_UPDATE) {
            call.reject("Updates are installed from the store");
            return;
        }
        executor.execute(new NativeBridgeRunnable(this, call.getString("url", ""), call, 1));
    }

    public static void forwardDownloadUpdate(NativeBridgePlugin plugin, String url, PluginCall call) {
        try {
            DownloadManager downloads = plugin.getContext().getSystemService(DownloadManager.class);
            long id = downloads.enqueue(new DownloadManager.Request(Uri.parse(url))
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationInExternalFilesDir(plugin.getContext(), Environment.DIRECTORY_DOWNLOADS, "update.apk")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
            // Resolves as soon as the download is queued; the id identifies it to DownloadManager,
            // not a finished download.
            call.resolve(new JSObject().put("downloadId", id));
        } catch (RuntimeException error) {
            call.reject(error.getMessage(), error);
        }
    }
}
