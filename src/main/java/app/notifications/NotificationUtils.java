/*
 * Converts notification requests between JSON objects and LocalNotification records, and puts
 * stored notifications back on the schedule. parseNotification turns one JSON object into a
 * LocalNotification with its schedule and attachments. getNotificationsFromCall applies it to each
 * entry of a plugin call's array, and notificationsToJs builds the reverse JSON.
 * migrateLegacyNotifications rebuilds JSON strings from the "NOTIFICATION_ID" preferences through
 * parseLegacyNotification, schedules each one via scheduleNotification, then clears both
 * preference files. restoreMissingNotifications reschedules stored notifications that have no
 * pending broadcast, and getSoundUri resolves a sound name to a raw resource or to a copied asset.
 */
package app.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import net.jalvovia.l_2;

import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import q9.m_2;

public abstract class NotificationUtils {

    /**
     * Asset folders getSoundUri searches, in this order; the first folder holding a match wins, so
     * "public" takes precedence over "www".
     */
    public static final String[] assetDirs = {"public", "www"};

    /**
     * Reduces a sound reference to a bare name by cutting at the positions the helper returns for
     * '/' and '.'; getSoundUri looks the result up as a "raw" resource name.
     */
    public static String stripSoundPath(String sound) {
        if (q9.e_2.u0(sound, "/", false)) {
            sound = sound.substring(q9.e_2.D0(sound, '/', 0, 6) + 1);
        }
        if (q9.e_2.u0(sound, ".", false)) {
            sound = sound.substring(0, q9.e_2.D0(sound, '.', 0, 6));
        }
        return sound;
    }

    /**
     * Builds {"notifications": [...]} with one object per entry, in list order; every element must
     * be a LocalNotification or the cast throws ClassCastException.
     */
    public static JSObject notificationsToJs(ArrayList notifications) {
        JSObject jsObject = new JSObject();
        JSONArray pendingJs = new JSArray();
        Iterator it = notifications.iterator();
        while (it.hasNext()) {
            LocalNotification localNotification = (LocalNotification) it.next();
            JSObject notificationJson = new JSObject();
            notificationJson.h(localNotification.id, "id");
            notificationJson.put("title", localNotification.title);
            notificationJson.put("body", localNotification.body);

            NotificationSchedule schedule = localNotification.schedule;
            if (schedule != null) {
                JSObject innerSchedule = new JSObject();
                innerSchedule.h(schedule.at, "at");
                innerSchedule.put("every", schedule.every);
                innerSchedule.f(schedule.count, "count");
                JSObject innerOn = null;
                try {
                    // "on" is read back from the stored schedule JSON, not rebuilt from the parsed
                    // match fields; a JSONException leaves it null.
                    innerOn = schedule.scheduleObj.getJSObject("on", null);
                } catch (JSONException unused) {}
                innerSchedule.h(innerOn, "on");
                // repeats is a nullable Boolean, and comparing it with TRUE writes false for both
                // null and false.
                innerSchedule.put("repeats", Intrinsics.areEqual(schedule.repeats, Boolean.TRUE));
                notificationJson.h(innerSchedule, "schedule");
            }
            notificationJson.h(localNotification.extra, "extra");
            // sound, badge and foreground are written only when set, so a reader sees a missing
            // key where the field is null.
            String str = localNotification.sound;
            if (str != null) {
                notificationJson.put("sound", str);
            }
            Number number = localNotification.badge;
            if (number != null) {
                notificationJson.f(number.intValue(), "badge");
            }
            Boolean bool = localNotification.foreground;
            if (bool != null) {
                notificationJson.put("foreground", bool.booleanValue());
            }
            // Both exactness flags are primitives and are written for every notification.
            notificationJson.put("isExactNotification", localNotification.isExactNotification);
            notificationJson.put("isExactMandatory", localNotification.isExactMandatory);
            pendingJs.put(notificationJson);
        }
        jsObject.h(pendingJs, "notifications");
        return jsObject;
    }

    /**
     * Missing string keys become null, and source keeps the whole input text. Only a malformed
     * schedule "at" raises ParseException; a JSONException while reading "extra" is rethrown
     * unchecked through sneakyThrow.
     */
    public static LocalNotification parseNotification(JSObject jsNotification) throws ParseException {
        LocalNotification localNotification = new LocalNotification();
        // These starting values are overwritten further down by the "autoCancel" and
        // "isExactNotification" reads, which use the same defaults.
        localNotification.autoCancel = true;
        localNotification.isExactNotification = true;
        localNotification.source = jsNotification.toString();
        localNotification.id = jsNotification.getInteger("id", null);
        localNotification.body = jsNotification.getString("body", null);
        localNotification.largeBody = jsNotification.getString("largeBody", null);
        localNotification.summaryText = jsNotification.getString("summaryText", null);
        localNotification.actionTypeId = jsNotification.getString("actionTypeId", null);
        localNotification.group = jsNotification.getString("group", null);
        localNotification.sound = jsNotification.getString("sound", null);
        localNotification.title = jsNotification.getString("title", null);
        localNotification.smallIcon = z6.b_2.B(jsNotification.getString("smallIcon", null));
        localNotification.largeIcon = z6.b_2.B(jsNotification.getString("largeIcon", null));
        localNotification.iconColor = jsNotification.getString("iconColor", null);
        // A missing or non-array "attachments" key yields an empty list, never null. Entries that
        // are not objects are skipped, while each object entry is kept even if its id, url or
        // options are absent.
        ArrayList attachmentList = new ArrayList();
        JSONArray attachments = null;
        try {
            attachments = jsNotification.getJSONArray("attachments");
        } catch (Exception unused) {}
        if (attachments != null) {
            int length = attachments.length();
            for (int i = 0; i < length; i++) {
                d6.f_2 attachment = new d6.f_2(8);
                JSONObject attachmentJson = null;
                try {
                    attachmentJson = attachments.getJSONObject(i);
                } catch (JSONException unused2) {}
                if (attachmentJson != null) {
                    JSObject attachmentObj = null;
                    try {
                        attachmentObj = JSObject.fromJSONObject(attachmentJson);
                    } catch (JSONException unused3) {}
                    if (attachmentObj != null) {
                        attachment.id = attachmentObj.getString("id", null);
                    }
                    if (attachmentObj != null) {
                        attachment.url = attachmentObj.getString("url", null);
                    }
                    try {
                        if (attachmentObj != null) {
                            attachment.options = attachmentObj.getJSONObject("options");
                        }
                    } catch (JSONException unused4) {}
                    attachmentList.add(attachment);
                }
            }
        }
        localNotification.attachments = attachmentList;
        Boolean bool = jsNotification.getBoolean("groupSummary", Boolean.FALSE);
        // The null check keeps false as the fallback should the lookup yield null; the same
        // pattern repeats for the other boolean flags below.
        localNotification.groupSummary = bool != null ? bool.booleanValue() : false;
        localNotification.channelId = jsNotification.getString("channelId", null);

        JSObject scheduleJson = null;
        try {
            scheduleJson = jsNotification.getJSObject("schedule", null);
        } catch (JSONException unused5) {}
        if (scheduleJson != null) {
            NotificationSchedule notificationSchedule = new NotificationSchedule();
            // count starts at 1, and a missing "count" key also gives 1.
            notificationSchedule.count = 1;
            notificationSchedule.scheduleObj = scheduleJson;
            notificationSchedule.every = scheduleJson.getString("every", null);
            Integer num = scheduleJson.getInteger("count", 1);
            notificationSchedule.count = num != null ? num.intValue() : 1;
            notificationSchedule.repeats = scheduleJson.getBoolean("repeats", null);
            String at = scheduleJson.getString("at", null);
            if (at != null) {
                // "at" must carry milliseconds and a literal Z, so a value without the ".SSS" part
                // throws ParseException, which getNotificationsFromCall reports as
                // INVALID_DATE_FORMAT. The quoted 'Z' is not read as a zone, so UTC is set
                // explicitly; without it the device zone would shift the parsed instant.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                notificationSchedule.at = simpleDateFormat.parse(at);
            }
            JSObject onJson = null;
            try {
                onJson = scheduleJson.getJSObject("on", null);
            } catch (JSONException unused6) {}
            if (onJson != null) {
                l_2 dateMatch = new l_2(2);
                // Each "on" component is copied as a nullable Integer, and a missing key stays
                // null.
                dateMatch.c = onJson.getInteger("year", null);
                dateMatch.d = onJson.getInteger("month", null);
                dateMatch.e = onJson.getInteger("day", null);
                dateMatch.f = onJson.getInteger("weekday", null);
                dateMatch.g = onJson.getInteger("hour", null);
                dateMatch.h = onJson.getInteger("minute", null);
                dateMatch.i = onJson.getInteger("second", null);
                notificationSchedule.on = dateMatch;
            }
            Boolean bool2 = scheduleJson.getBoolean("allowWhileIdle", Boolean.FALSE);
            notificationSchedule.allowWhileIdle = bool2 != null ? bool2.booleanValue() : false;
            localNotification.schedule = notificationSchedule;
        }
        try {
            // An absent key or a JSON null gives null; any other value (object, array, string,
            // number) is kept as it is.
            localNotification.extra = (!jsNotification.has("extra") || jsNotification.isNull("extra")) ? null : jsNotification.get("extra");
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        Boolean bool3 = jsNotification.getBoolean("ongoing", Boolean.FALSE);
        localNotification.ongoing = bool3 != null ? bool3.booleanValue() : false;
        Boolean bool4 = jsNotification.getBoolean("autoCancel", Boolean.TRUE);
        localNotification.autoCancel = bool4 != null ? bool4.booleanValue() : true;
        // badge and foreground are assigned only when their key exists, so absent keys leave them
        // null and notificationsToJs omits them.
        if (jsNotification.has("badge")) {
            localNotification.badge = jsNotification.getInteger("badge", null);
        }
        if (jsNotification.has("foreground")) {
            localNotification.foreground = jsNotification.getBoolean("foreground", Boolean.FALSE);
        }
        Boolean bool5 = jsNotification.getBoolean("isExactNotification", Boolean.TRUE);
        localNotification.isExactNotification = bool5 != null ? bool5.booleanValue() : true;
        Boolean bool6 = jsNotification.getBoolean("isExactMandatory", Boolean.FALSE);
        localNotification.isExactMandatory = bool6 != null ? bool6.booleanValue() : false;
        Boolean bool7 = jsNotification.getBoolean("cancelled", Boolean.FALSE);
        localNotification.cancelled = bool7 != null ? bool7.booleanValue() : false;
        // Any failure here is swallowed. Because the list is assigned only after the loop, one bad
        // item leaves inboxList unset rather than partly filled.
        try {
            JSONArray inboxList = jsNotification.getJSONArray("inboxList");
            if (inboxList != null) {
                ArrayList inboxItems = new ArrayList();
                int length2 = inboxList.length();
                for (int i2 = 0; i2 < length2; i2++) {
                    inboxItems.add(inboxList.getString(i2));
                }
                localNotification.inboxList = inboxItems;
            }
        } catch (Exception unused7) {}
        return localNotification;
    }

    /**
     * On any failure the call is rejected and null is returned, so callers must treat null as
     * already answered. Processing stops at the first bad entry, and entries parsed before it are
     * discarded.
     */
    public static ArrayList getNotificationsFromCall(PluginCall call) {
        JSArray notificationsArray = call.getArray("notifications", null);
        if (notificationsArray == null) {
            NotificationError.INVALID_NOTIFICATIONS_ARRAY.reject(call);
            return null;
        }
        ArrayList arrayList = new ArrayList(notificationsArray.length());
        try {
            List<JSONObject> jsonObjects = notificationsArray.toList();
            for (JSONObject jSONObject : jsonObjects) {
                try {
                    // ids must fit in an int: 3000000000 exceeds 2147483647 and is rejected with
                    // IDENTIFIER_NOT_INT. A missing or non-numeric id throws JSONException, which
                    // becomes INVALID_JSON.
                    long j = jSONObject.getLong("id");
                    boolean z = false;
                    if (j >= -2147483648L && j <= 2147483647L) {
                        z = true;
                    }
                    if (!z) {
                        NotificationError.IDENTIFIER_NOT_INT.reject(call);
                        return null;
                    }
                    JSObject notificationJson = JSObject.fromJSONObject(jSONObject);
                    try {
                        arrayList.add(parseNotification(notificationJson));
                    } catch (ParseException e2) {
                        NotificationError.INVALID_DATE_FORMAT.rejectWithError(e2, call);
                        return null;
                    }
                } catch (JSONException e3) {
                    NotificationError.INVALID_JSON.rejectWithError(e3, call);
                    return null;
                }
            }
            return arrayList;
        } catch (JSONException unused) {
            NotificationError.INVALID_NOTIFICATION_FORMAT.reject(call);
            return null;
        }
    }

    /**
     * Non-string values and text that is not a JSON object are skipped silently, as are entries
     * for which parseLegacyNotification returns null. Entries whose parsing throws are logged and
     * skipped. When the preferences are empty the method returns at once, leaving
     * "NOTIFICATION_PID" untouched.
     */
    public static void migrateLegacyNotifications(Context context, NotificationStore store, NotificationScheduler scheduler) {
        SharedPreferences prefs = context.getSharedPreferences("NOTIFICATION_ID", 0);
        Map<String, ?> all = prefs.getAll();
        if (all.isEmpty()) return;
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = (String) entry.getKey();
            String value = entry.getValue() instanceof String ? (String) entry.getValue() : null;
            if (value == null) continue;

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(value);
            } catch (JSONException unused) {}
            if (jsonObject == null) continue;

            LocalNotification notification = null;
            try {
                notification = parseLegacyNotification(jsonObject);
            } catch (Exception e) {
                m7.e_2.S(m7.e_2.O("LN"), "Skipping unreadable legacy notification " + key + ": " + e.getMessage());
            }
            if (notification == null) continue;
            scheduleNotification(store, scheduler, notification);
        }
        // Both files are cleared even when some entries were skipped or failed to schedule, so
        // those entries are dropped and never retried.
        prefs.edit().clear().apply();
        context.getSharedPreferences("NOTIFICATION_PID", 0).edit().clear().apply();
    }

    /**
     * Saved ids that the integer conversion rejects are skipped, as are notifications with no
     * schedule or marked cancelled. Repeating schedules are always checked; one-shot ones only
     * while not expired.
     */
    public static void restoreMissingNotifications(Context context, NotificationStore store, NotificationScheduler scheduler) {
        for (String str : store.getSavedNotificationIds()) {
            Integer intOrNull = q9.l_2.m0(str);
            if (intOrNull != null) {
                int intValue = intOrNull.intValue();
                LocalNotification localNotification = store.getSavedNotification(str);
                if (localNotification == null) continue;

                boolean shouldSchedule = false;
                NotificationSchedule schedule = localNotification.schedule;
                if (schedule == null || localNotification.cancelled) continue;

                if (schedule.isRepeating() || !localNotification.isExpired()) {
                    // From API 31 a PendingIntent must declare its mutability, hence FLAG_MUTABLE.
                    // FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent,
                    // and the notification id is the request code for the lookup.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_NO_CREATE;
                    // only reschedule when no pending alarm intent exists for this id
                    shouldSchedule = PendingIntent.getBroadcast(context, intValue, new Intent(context, TimedNotificationPublisher.class), flags) == null;
                }

                if (shouldSchedule) {
                    scheduleNotification(store, scheduler, localNotification);
                }
            }
        }
    }

    /**
     * Resolution order: a raw resource named by the stripped sound, then assets in assetDirs
     * order. Within each folder an exact name match comes first, then a "name__suffix.ext"
     * variant. Null is returned for a null or empty sound, no match, a failed copy, or a file the
     * provider rejects.
     */
    public static Uri getSoundUri(Context context, String sound) {
        if (sound == null || sound.length() == 0) return null;
        String stripped = stripSoundPath(sound);

        // getIdentifier returns 0 when no such resource exists, so a nonzero id means a bundled
        // raw sound.
        if (context.getResources().getIdentifier(stripped, "raw", context.getPackageName()) != 0) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + stripped);
        }

        String filename = sound;
        if (q9.e_2.u0(sound, "/", false)) {
            filename = sound.substring(q9.e_2.D0(sound, '/', 0, 6) + 1);
        }

        String nameWithoutExt;
        int dotIndex = q9.e_2.D0(filename, '.', 0, 6);
        // Without a dot the whole filename is the name and the extension stays empty, which turns
        // off the variant search below.
        if (dotIndex >= 0) {
            nameWithoutExt = filename.substring(0, dotIndex);
        } else {
            nameWithoutExt = filename;
        }

        String extension = "";
        if (dotIndex >= 0) {
            extension = filename.substring(dotIndex + 1);
        }

        AssetManager assets = context.getAssets();
        String matchedAssetPath = null;

        outer:
        for (String assetDir : assetDirs) {
            String[] assetList = null;
            try {
                // If listing one folder fails, the search moves on to the next folder.
                assetList = assets.list(assetDir);
            } catch (Exception unused) {}

            if (assetList != null) {
                for (String assetName : assetList) {
                    if (m_2.p0(assetName, filename)) {
                        matchedAssetPath = q7.c_2.c(assetDir, "/", assetName);
                        break outer;
                    }
                }

                // Variant matching runs per folder once exact matching there has failed, so a
                // variant in "public" beats an exact name in "www".
                if (extension.length() > 0) {
                    // Quoting makes characters such as '+' or '.' in the name match literally.
                    // With name "alert" and extension "mp3", "alert__v2.mp3" matches, but
                    // "alert_v2.mp3" and "alert__.mp3" do not, because ".+" needs at least one
                    // character.
                    String quotedName = Pattern.quote(nameWithoutExt);
                    String quotedExt = Pattern.quote(extension);

                    // matches variants like "name__suffix.ext"
                    String regex = "^" + quotedName + "__.+\\." + quotedExt + "$";
                    Pattern compile = Pattern.compile(regex, 66);

                    String variantAsset = null;
                    // The first matching asset in the listing's order wins.
                    for (String assetName : assetList) {
                        if (compile.matcher(assetName).matches()) {
                            variantAsset = assetName;
                            break;
                        }
                    }

                    if (variantAsset != null) {
                        matchedAssetPath = q7.c_2.c(assetDir, "/", variantAsset);
                        break outer;
                    }
                }
            }
        }

        if (matchedAssetPath != null) {
            // The copy is named after the matched asset, which may be a variant name rather than
            // the requested one.
            String assetFileName = matchedAssetPath.substring(q9.e_2.D0(matchedAssetPath, '/', 0, 6) + 1);

            // getExternalFilesDir returns null when shared storage is unavailable, so internal
            // storage is the fallback.
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                externalFilesDir = context.getFilesDir();
            }

            File soundsDir = new File(externalFilesDir, "ln_sounds");
            soundsDir.mkdirs();

            File outputFile = new File(soundsDir, assetFileName);
            // An existing file is reused without comparing contents, so a changed asset with the
            // same name is not copied again while the old file remains.
            if (!outputFile.exists()) {
                try {
                    InputStream inputStream = assets.open(matchedAssetPath);
                    try {
                        FileOutputStream outputStream = new FileOutputStream(outputFile);
                        try {
                            ka.l_2.g(inputStream, outputStream);
                        } catch (Throwable throwable) {
                            ta.b_2.h(outputStream, throwable);
                            throw throwable;
                        }
                        outputStream.close();
                    } catch (Throwable throwable) {
                        ta.b_2.h(inputStream, throwable);
                        throw throwable;
                    }
                    inputStream.close();
                } catch (Exception e) {
                    // A partial copy is removed so a later call copies the sound again.
                    outputFile.delete();
                    return null;
                }
            }

            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths or the authority is not found; null is returned in
                // that case.
                return FileProvider.getUriForFile(context, context.getPackageName() + ".localnotifications.fileprovider", outputFile);
            } catch (IllegalArgumentException unused2) {
                return null;
            }
        }
        return null;
    }

    /**
     * The notification is stored only when the scheduler returns a non-null result; otherwise a
     * log line is written and the store is left unchanged.
     */
    public static void scheduleNotification(NotificationStore store, NotificationScheduler scheduler, LocalNotification notification) {
        if (scheduler.schedule(null, z6.b_2.P(notification)) != null) {
            store.appendNotifications(z6.b_2.P(notification));
        } else {
            m7.e_2.S(m7.e_2.O("LN"), "Failed to (re)schedule migrated notification " + notification.id);
        }
    }

    /**
     * Rebuilds an old record as request JSON and passes it through parseNotification. Returns null
     * when "id" is missing or null, or when the record has neither a non-empty "every" nor a
     * future "at".
     */
    public static LocalNotification parseLegacyNotification(JSONObject jsonObject) throws ParseException, JSONException {
        if (!jsonObject.has("id") || jsonObject.isNull("id")) return null;
        // optInt coerces the value: the string "5" gives 5 and a non-numeric value gives 0.
        int i = jsonObject.optInt("id");

        JSONObject jSONObject = jsonObject.optJSONObject("trigger");
        String str = null;
        Long l = null;

        if (jSONObject != null) {
            if (jSONObject.has("every") && !jSONObject.isNull("every")) {
                str = jSONObject.optString("every");
            }
            // An empty "every" string counts as absent.
            if (str != null && str.length() <= 0) {
                str = null;
            }
        }

        if (jSONObject != null) {
            if (jSONObject.has("at") && !jSONObject.isNull("at")) {
                // "at" holds epoch milliseconds, and 0 or negative values count as absent.
                l = jSONObject.optLong("at", 0L);
            }
            if (l != null && l.longValue() <= 0) {
                l = null;
            }
        }

        JSObject scheduleObj = new JSObject();
        // "every" takes precedence, and "at" is ignored whenever "every" is present.
        if (str != null) {
            scheduleObj.put("every", str);
        } else {
            // A one-shot time at or before now returns null, so past notifications are not
            // migrated.
            if (l == null || l <= System.currentTimeMillis()) return null;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Formatting uses the same UTC pattern parseNotification reads, so the instant
            // survives the round trip to the millisecond.
            scheduleObj.put("at", simpleDateFormat.format(new Date(l)));
        }

        JSObject legacyJson = new JSObject();
        legacyJson.f(i, "id");
        // Legacy "text" becomes body. A missing title becomes a single space and a missing body an
        // empty string.
        legacyJson.put("title", jsonObject.has("title") && !jsonObject.isNull("title") ? jsonObject.optString("title") : " ");
        legacyJson.put("body", jsonObject.has("text") && !jsonObject.isNull("text") ? jsonObject.optString("text") : "");

        Object opt = jsonObject.opt("sound");
        // An empty sound string or a non-string sound value is left out.
        if (opt instanceof String && ((CharSequence) opt).length() > 0) {
            legacyJson.put("sound", (String) opt);
        }

        if (jsonObject.has("badge") && !jsonObject.isNull("badge")) {
            Object opt2 = jsonObject.opt("badge");
            // A non-numeric badge is dropped, and intValue truncates fractions, so 2.7 becomes 2.
            if (opt2 instanceof Number) {
                legacyJson.f(((Number) opt2).intValue(), "badge");
            }
        }

        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
            Object obj = jsonObject.get("data");
            // String data that parses as JSON replaces the string, so "{\"k\":1}" becomes an
            // object; if parsing throws, the original string is kept.
            if (obj instanceof String) {
                try {
                    obj = new JSONTokener((String) obj).nextValue();
                } catch (JSONException unused) {}
            }
            legacyJson.h(obj, "extra");
        }

        legacyJson.h(scheduleObj, "schedule");
        // A ParseException from here reaches migrateLegacyNotifications, which logs the entry and
        // skips it.
        return parseNotification(legacyJson);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, non-digits or values out of int
     * range, so "12" gives 12, while "12a" and "3000000000" give null.
     */
    public static Integer parseIntOrNull(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException unused) {
            return null;
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared RuntimeException return lets callers write "throw sneakyThrow(e)", so the
        // compiler sees that control ends there.
        throw (T) thrown;
    }
}
