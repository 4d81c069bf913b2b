/*
 * Runs an ongoing audio or video call as a foreground service with a call-style notification, and
 * publishes the call state in static volatile fields so that static helpers can read and steer it
 * from elsewhere. startCall checks permissions and starts the service. On its first start,
 * onStartCommand enters the foreground, saves the audio mode and speakerphone state, takes
 * transient audio focus, switches to communication mode, holds a partial wake lock and applies the
 * requested route. selectCallDevice and setSpeakerRoute change routing only while an active
 * instance is alive, and they return the same JSON snapshot as getCallState. onDestroy undoes the
 * setup and resets every shared field.
 */
package ru.norreno.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class CallForegroundService extends Service {
    /**
     * Only ACTION_STOP is compared in onStartCommand; any other action, including a null one, goes
     * down the start path.
     */
    private static final String ACTION_START = "ru.norreno.chat.call.START";
    private static final String ACTION_STOP = "ru.norreno.chat.call.STOP";
    private static final String EXTRA_CALL_ID = "call_id";
    private static final String EXTRA_CALL_TITLE = "call_title";
    private static final String EXTRA_CALL_IS_VIDEO = "call_is_video";
    /**
     * Fixed id for the ongoing call notification; setSpeakerRoute reposts under it, which replaces
     * the shown notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 910001;
    private static final String CHANNEL_ID = "chat_active_calls_v1";

    /**
     * A weak reference lets static callers reach the live service without keeping it alive;
     * onCreate sets it and onDestroy clears it.
     */
    public static volatile WeakReference<CallForegroundService> instance = new WeakReference<>(null);
    /**
     * Snapshot of the current call that the service writes and getCallState reads from any thread;
     * onDestroy resets each of these fields to the default shown here.
     */
    public static volatile String callId = "";
    public static volatile String callTitle = "";
    public static volatile boolean isVideo;
    public static volatile String audioRoute = "default";
    public static volatile boolean speakerOn;
    /**
     * Route asked for by callers; onStartCommand applies it at call start, setSpeakerRoute sets it
     * even with no service running, and startCall clears it when no instance is alive.
     */
    public static volatile boolean speakerRequested;
    public static volatile boolean audioFocusGranted;

    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;
    public PowerManager.WakeLock wakeLock;
    public CallAudioFocusListener focusListener;
    /**
     * Speakerphone state and audio mode captured at call start and put back in onDestroy.
     */
    public boolean savedSpeakerphone;
    public int savedAudioMode = AudioManager.MODE_NORMAL;
    /**
     * Last non-speaker device in use or chosen, so that turning the speaker off can return to it
     * rather than to the default priority order.
     */
    public Integer preferredDeviceId;
    /**
     * Set by the first start command that finishes audio setup; it blocks a repeat of that setup
     * and gates the audio teardown in onDestroy.
     */
    public boolean callActive;

    /**
     * Maps a device to a Russian display label. Types not listed use the trimmed product name, or
     * "Аудиоустройство" followed by the device id when that name is empty.
     */
    public static String describeDevice(AudioDeviceInfo info) {
        switch (info.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "Телефон — встроенный микрофон";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Громкая связь — встроенный микрофон";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "Проводная гарнитура";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "Проводные наушники";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB-гарнитура";
            default: {
                String name = String.valueOf(info.getProductName()).trim();
                if (name.isEmpty()) return "Аудиоустройство " + info.getId();
                return name;
            }
        }
    }

    /**
     * Builds the intent that opens MainActivity for a call event. Because the action string embeds
     * both the action and the id's hash, intents for different calls or actions are not equal, and
     * their PendingIntents stay separate. For example, id "abc" with action "end" gives
     * "ru.norreno.chat.call.end." followed by the value of "abc".hashCode(). The flags reuse an
     * existing top activity rather than stacking a new one.
     */
    public static Intent buildCallIntent(
            Service service,
            String id,
            String title,
            boolean video,
            String action,
            int notificationId
    ) {
        String safeId = clampCallText(id);
        // Any action other than answer, decline or end, null included, becomes open.
        if (!"answer".equals(action) && !"decline".equals(action) && !"end".equals(action)) {
            action = "open";
        }
        Intent intent = new Intent(service, MainActivity.class);
        intent.setAction("ru.norreno.chat.call." + action + "." + safeId.hashCode());
        intent.putExtra("chat_call_event", true);
        intent.putExtra(EXTRA_CALL_ID, safeId);
        intent.putExtra(EXTRA_CALL_TITLE, clampCallText(title));
        intent.putExtra(EXTRA_CALL_IS_VIDEO, video);
        intent.putExtra("call_action", action);
        intent.putExtra("call_notification_id", notificationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Derives a request code in 920000..989999 from the clamped id and the action. The remainder
     * by 70000 lies in -69999..69999, so abs never receives Integer.MIN_VALUE. For example, a hash
     * of -140005 leaves -5, which gives 920005.
     */
    public static int notificationIdFor(String id, String action) {
        return Math.abs((clampCallText(id) + ":" + action).hashCode() % 70000) + 920000;
    }

    /**
     * Null becomes empty; other text is trimmed and then cut to its first 160 chars, so 200 chars
     * after trimming keep 160.
     */
    public static String clampCallText(String text) {
        if (text == null) return "";
        String trimmed = text.trim();
        if (trimmed.length() <= 160) return trimmed;
        return trimmed.substring(0, 160);
    }

    /**
     * Fires a foreground start; Android then expects the service to call startForeground soon,
     * which onStartCommand does right after its own checks.
     */
    public static void startCall(Context context, String id, String title, boolean video) {
        // A leftover speaker request is dropped only when no call service is alive, so a running
        // call keeps its requested route.
        if (instance.get() == null) speakerRequested = false;
        // A call the service would reject (no id, no microphone, or no camera for video) is not
        // started, since a foreground start must enter the foreground before it may stop.
        if (clampCallText(id).isEmpty()
                || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || video && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        ContextCompat.startForegroundService(context, new Intent(context, CallForegroundService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_CALL_ID, clampCallText(id))
                .putExtra(EXTRA_CALL_TITLE, clampCallText(title))
                .putExtra(EXTRA_CALL_IS_VIDEO, video));
    }

    /**
     * Routes call audio to the available communication device whose id, written as a string,
     * equals deviceId; this needs API 31 or later and an active call. On success, a built-in
     * speaker sets speakerRequested, and any other device clears it and becomes the preferred
     * device. The returned state adds applied, which is false when nothing matched, the call is
     * inactive, the API is older, or setting the device fails or throws.
     */
    public static JSONObject selectCallDevice(String deviceId) {
        CallForegroundService service = instance.get();
        boolean applied = false;
        if (service != null && service.callActive && service.audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                for (AudioDeviceInfo device : service.audioManager.getAvailableCommunicationDevices()) {
                    if (!String.valueOf(device.getId()).equals(deviceId)) continue;
                    service.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    applied = service.audioManager.setCommunicationDevice(device);
                    if (applied) {
                        speakerRequested = device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                        if (!speakerRequested) service.preferredDeviceId = device.getId();
                    }
                    // The search stops at the first matching id whether or not
                    // setCommunicationDevice succeeded.
                    break;
                }
            } catch (Exception error) {
                Log.w("ChatCallService", "Could not select call audio device", error);
            }
        }
        JSONObject state = getCallState();
        try {
            state.put("applied", applied);
        } catch (Exception ignored) {
        }
        return state;
    }

    /**
     * Records the request even when no call is active. With an active call, it applies the route
     * at once and, while a call id is set, reposts the notification under the same id.
     */
    public static JSONObject setSpeakerRoute(boolean requested) {
        speakerRequested = requested;
        CallForegroundService service = instance.get();
        boolean applied = false;
        if (service != null && service.callActive) {
            applied = service.applyAudioRoute(requested);
            if (!callId.isEmpty()) {
                NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) manager.notify(NOTIFICATION_ID, service.buildNotification());
            }
        }
        JSONObject state = getCallState();
        try {
            state.put("applied", applied);
        } catch (Exception ignored) {
        }
        return state;
    }

    /**
     * Builds a JSON snapshot in which running means an instance exists and ready means it has an
     * active call. It refreshes the route fields from the audio manager first. On API 31 or later
     * it adds deviceId, which is the current device id or empty. A JSON error keeps whatever keys
     * were already put.
     */
    public static JSONObject getCallState() {
        JSONObject state = new JSONObject();
        try {
            state.put("running", instance.get() != null);
            CallForegroundService service = instance.get();
            if (service != null) service.updateRouteState();
            boolean ready = service != null && service.callActive;
            state.put("ready", ready);
            state.put("callId", callId);
            state.put("isVideo", isVideo);
            state.put("speaker", speakerOn);
            state.put("route", audioRoute);
            state.put("audioFocus", audioFocusGranted);
            if (service != null && service.audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo current = service.audioManager.getCommunicationDevice();
                state.put("deviceId", current == null ? "" : String.valueOf(current.getId()));
            }
        } catch (Exception ignored) {
        }
        return state;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published first, so the static helpers can reach the service as soon as
        // it exists.
        instance = new WeakReference<>(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Channels exist only from API 26; low importance with no sound, vibration or badge keeps
        // the ongoing call notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Активные звонки", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Идущий аудио- или видеозвонок");
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start; its id is then empty, so the check below stops the
        // service.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String id = intent == null ? "" : clampCallText(intent.getStringExtra(EXTRA_CALL_ID));
        boolean videoCall = intent != null && intent.getBooleanExtra(EXTRA_CALL_IS_VIDEO, false);
        // These checks repeat startCall's, so no call runs without microphone permission and no
        // video call runs without camera permission.
        if (id.isEmpty() || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w("ChatCallService", "Call service rejected: missing call id or microphone permission");
            stopSelf();
            return START_NOT_STICKY;
        }

        if (videoCall && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.w("ChatCallService", "Video call service rejected: camera permission is missing");
            stopSelf();
            return START_NOT_STICKY;
        }

        // The shared fields must be set before buildNotification runs, because it reads them. The
        // intent is non-null here, since a null intent gives an empty id and returned above.
        callId = id;
        callTitle = clampCallText(intent.getStringExtra(EXTRA_CALL_TITLE));
        isVideo = videoCall;
        try {
            // Declares the microphone service type, plus camera for a video call; 0 before API 30.
            // On Android 14, a type not backed by granted permissions makes startForeground throw,
            // and the catch below stops the service.
            int foregroundServiceType = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                foregroundServiceType = videoCall
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            Notification notification = buildNotification();
            // From API 29 the type is passed through ServiceCompat; older versions use the plain
            // call without a type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundServiceType);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundServiceType);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException error) {
            Log.e("ChatCallService", "Could not enter call foreground state", error);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Audio setup runs only on the first start. A later start only refreshes the call fields
        // and notification; saving again would record communication mode as the mode to restore.
        if (!callActive) {
            callActive = true;
            if (audioManager != null) {
                savedAudioMode = audioManager.getMode();
                savedSpeakerphone = audioManager.isSpeakerphoneOn();
                requestAudioFocus();
                try {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } catch (Exception error) {
                    Log.w("ChatCallService", "Could not enter communication audio mode", error);
                }
                updateRouteState();
            }
            try {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chat:active_call");
                    // Not reference counted, so the single release in onDestroy frees it. It is
                    // acquired without a timeout and is held until then.
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire();
                }
            } catch (Exception error) {
                Log.w("ChatCallService", "Could not acquire call wake lock", error);
            }
            // Applies the route requested so far; the default of false picks a non-speaker device.
            applyAudioRoute(speakerRequested);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The wake lock and audio teardown run only if setup ran; the shared fields below are
        // reset in every case.
        if (callActive) {
            try {
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            } catch (Exception ignored) {
            }
            wakeLock = null;
            if (audioManager != null) {
                try {
                    // Focus is abandoned the same way it was requested: by request object from API
                    // 26, otherwise by listener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                        audioManager.abandonAudioFocusRequest(focusRequest);
                    } else if (focusListener != null) {
                        audioManager.abandonAudioFocus(focusListener);
                    }
                } catch (Exception ignored) {
                }
                focusRequest = null;
                focusListener = null;
                audioFocusGranted = false;
                try {
                    // The chosen device is cleared first, then the saved speakerphone state and
                    // mode are put back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice();
                    audioManager.setSpeakerphoneOn(savedSpeakerphone);
                    audioManager.setMode(savedAudioMode);
                } catch (Exception error) {
                    Log.w("ChatCallService", "Could not restore audio state", error);
                }
            }
        }
        // Removes the notification and then clears the shared fields, so getCallState reports no
        // running call.
        stopForeground(STOP_FOREGROUND_REMOVE);
        instance = new WeakReference<>(null);
        callId = "";
        callTitle = "";
        isVideo = false;
        audioRoute = "default";
        speakerOn = false;
        speakerRequested = false;
        audioFocusGranted = false;
        callActive = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Switches to communication mode and routes audio to the speaker or to a non-speaker device,
     * returning whether a route was set. On API 31 or later it picks a device with
     * pickAudioDevice. Older versions toggle the speakerphone, and a SecurityException falls back
     * to that as well. The route fields are refreshed afterwards unless the audio manager is null.
     */
    public boolean applyAudioRoute(boolean speaker) {
        if (audioManager == null) return false;
        boolean applied = false;
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                AudioDeviceInfo currentDevice = audioManager.getCommunicationDevice();
                // The current non-speaker device is remembered before moving to the speaker. For
                // example, with a wired headset of id 7 in use, turning the speaker on stores 7,
                // and turning it off later returns to id 7 if it is still listed.
                if (speaker && currentDevice != null && currentDevice.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    preferredDeviceId = currentDevice.getId();
                }
                AudioDeviceInfo selectedDevice = pickAudioDevice(devices, speaker, preferredDeviceId);
                if (selectedDevice != null) {
                    applied = audioManager.setCommunicationDevice(selectedDevice);
                } else if (!speaker) {
                    audioManager.clearCommunicationDevice();
                    applied = true;
                }
            } else {
                audioManager.setSpeakerphoneOn(speaker);
                applied = true;
            }
        } catch (SecurityException error) {
            Log.w("ChatCallService", "Audio route permission denied", error);
            try {
                audioManager.setSpeakerphoneOn(speaker);
                applied = true;
            } catch (RuntimeException fallbackError) {
                Log.w("ChatCallService", "Built-in audio route unavailable", fallbackError);
            }
        } catch (Exception error) {
            Log.w("ChatCallService", "Could not change call audio route", error);
        }
        updateRouteState();
        return applied;
    }

    /**
     * Sets speakerOn and a route label from the current communication device on API 31 or later;
     * for example, a wired headset gives "wired", and an unlisted type t gives "device-" followed
     * by t. With no device, or before API 31, it reads the speakerphone flag; the non-speaker case
     * is labelled "default" on 31 or later and "earpiece" below that.
     */
    public void updateRouteState() {
        if (audioManager == null) {
            speakerOn = false;
            audioRoute = "default";
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo current = audioManager.getCommunicationDevice();
                if (current == null) {
                    speakerOn = audioManager.isSpeakerphoneOn();
                    audioRoute = speakerOn ? "speaker" : "default";
                    return;
                }
                speakerOn = current.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                switch (current.getType()) {
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: audioRoute = "speaker"; break;
                    case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: audioRoute = "earpiece"; break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: audioRoute = "bluetooth"; break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: audioRoute = "wired"; break;
                    case AudioDeviceInfo.TYPE_USB_HEADSET: audioRoute = "usb"; break;
                    case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    case AudioDeviceInfo.TYPE_BLE_SPEAKER: audioRoute = "bluetooth-le"; break;
                    default: audioRoute = "device-" + current.getType(); break;
                }
            } else {
                speakerOn = audioManager.isSpeakerphoneOn();
                audioRoute = speakerOn ? "speaker" : "earpiece";
            }
        } catch (SecurityException error) {
            speakerOn = audioManager.isSpeakerphoneOn();
            audioRoute = speakerOn ? "speaker" : "default";
        }
    }

    /**
     * Chooses a device from the list; a null or empty list gives null. For a non-speaker request,
     * the preferred id wins when it is listed and is not a speaker. Otherwise the first device of
     * the highest-priority type wins.
     */
    public static AudioDeviceInfo pickAudioDevice(
            List<AudioDeviceInfo> devices,
            boolean speaker,
            Integer preferredDeviceId
    ) {
        if (devices == null) return null;
        int count = devices.size();
        int[] ids = new int[count];
        int[] types = new int[count];
        for (int i = 0; i < count; i += 1) {
            ids[i] = devices.get(i).getId();
            types[i] = devices.get(i).getType();
        }
        if (ids.length != types.length) throw new IllegalArgumentException("Device arrays must match");
        if (!speaker && preferredDeviceId != null) {
            for (int i = 0; i < types.length; i += 1) {
                // The Integer unboxes here; it is non-null by the check above.
                if (ids[i] == preferredDeviceId && types[i] != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return devices.get(i);
            }
        }
        // A speaker request accepts only the built-in speaker. The other order runs from wired
        // headset to earpiece. For example, with a speaker, an earpiece and a BLE headset listed
        // and no preferred id, a non-speaker request gets the BLE headset.
        int[] priorities = speaker
                ? new int[] { AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                : new int[] {
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        };
        for (int type : priorities) {
            for (int i = 0; i < types.length; i += 1) {
                if (types[i] == type) return devices.get(i);
            }
        }
        if (!speaker) {
            // Fall back to any non-speaker device, then to the speaker itself.
            for (int i = 0; i < types.length; i += 1) {
                if (types[i] != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return devices.get(i);
            }
            // This loop is reached only when every listed device is a speaker.
            for (int i = 0; i < types.length; i += 1) {
                if (types[i] == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return devices.get(i);
            }
        }
        return null;
    }

    /**
     * Requests transient focus for voice communication: from API 26 with a request object carrying
     * speech attributes, before that through the voice-call stream. The request and listener are
     * kept so onDestroy can abandon the same request. audioFocusGranted is true only for an
     * immediate grant; any other result, or an exception, leaves it false.
     */
    private void requestAudioFocus() {
        if (audioManager == null) return;
        focusListener = new CallAudioFocusListener();
        try {
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(focusListener, new Handler(Looper.getMainLooper()))
                        .build();
                result = audioManager.requestAudioFocus(focusRequest);
            } else {
                result = audioManager.requestAudioFocus(
                        focusListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                );
            }
            audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception error) {
            audioFocusGranted = false;
            Log.w("ChatCallService", "Could not request audio focus", error);
        }
    }

    /**
     * Builds the ongoing call-style notification from the shared call fields; an empty title falls
     * back to a video or audio label. Open and hang-up taps reach MainActivity through immutable
     * PendingIntents, whose request codes differ by action, so neither overwrites the other.
     * FLAG_UPDATE_CURRENT refreshes extras when the notification is rebuilt. Silent and alert-once
     * settings keep reposts after a route change from sounding.
     */
    public Notification buildNotification() {
        String title = callTitle.isEmpty() ? (isVideo ? "Видеозвонок" : "Аудиозвонок") : callTitle;
        String body = isVideo ? "Видеозвонок идёт" : "Звонок идёт";
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this,
                notificationIdFor(callId, "open"),
                buildCallIntent(this, callId, callTitle, isVideo, "open", NOTIFICATION_ID),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent hangupPendingIntent = PendingIntent.getActivity(
                this,
                notificationIdFor(callId, "end"),
                buildCallIntent(this, callId, callTitle, isVideo, "end", NOTIFICATION_ID),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Person caller = new Person.Builder().setName(title).setBot(false).setImportant(true).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(title)
                .setContentText(body);
        Objects.requireNonNull(hangupPendingIntent, "hangUpIntent is required");
        builder.setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangupPendingIntent));
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setContentIntent(openPendingIntent);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setSilent(true);
        return builder.build();
    }
}
