/*
 * Reads phone numbers from the device contact provider and keeps two lists in "device_contacts"
 * preferences. The synced book counts only while READ_CONTACTS is granted, and the list of
 * selected contacts persists regardless. Each contact is a JSON object with id, name and phones,
 * where the id is the lookup key or "phone:" plus the number. buildContactsResult merges both
 * lists by id, joining phone lists without duplicate numbers, and syncContacts, loadContacts and
 * selectContacts all return that merged result. Saves go through commitOrThrow, so a failed write
 * surfaces as IOException.
 */
package ru.norreno.chat;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceContacts {
    /**
     * Throws SecurityException without permission. Otherwise it replaces the stored book with a
     * fresh query, so contacts deleted on the device drop out, and marks the book connected.
     */
    public static synchronized JSObject syncContacts(Context context) throws IOException, JSONException {
        if (!hasContactsPermission(context)) throw new SecurityException("Contacts permission required");
        JSArray book = queryContacts(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        commitOrThrow(context.getSharedPreferences("device_contacts", Context.MODE_PRIVATE)
            .edit()
            .putString("book", book.toString())
            .putBoolean("connected", true));
        return buildContactsResult(context);
    }

    public static JSArray queryContacts(Context context, Uri uri) throws IOException, JSONException {
        String[] projection = {
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // try-with-resources closes the cursor even if reading throws. A null cursor means the
        // provider gave no result.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null) throw new IOException("Contacts provider unavailable");
            return readContacts(cursor);
        }
    }

    /**
     * Groups phone rows by contact id in first-seen order, skipping rows of other MIME types and
     * blank numbers. The name comes from the first row of each contact. Example: two rows with one
     * lookup key and numbers "+1 555 0100" and "+15550100" yield one contact whose only phone is
     * "+1 555 0100".
     */
    public static JSArray readContacts(Cursor cursor) throws JSONException {
        LinkedHashMap<String, JSObject> contacts = new LinkedHashMap<>();
        int lookupIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
        int nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int mimeIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
        int phoneIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
        while (cursor.moveToNext()) {
            if (!ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(mimeIndex))) continue;
            String number = cursor.getString(phoneIndex);
            if (number == null || number.trim().isEmpty()) continue;
            number = number.trim();
            String lookup = cursor.getString(lookupIndex);
            // Without a lookup key, each distinct trimmed number becomes a separate contact.
            String id = lookup == null || lookup.isEmpty() ? "phone:" + number : lookup;
            JSObject contact = contacts.get(id);
            if (contact == null) {
                contact = new JSObject()
                    .put("id", id)
                    .put("name", cursor.getString(nameIndex))
                    .put("phones", new JSArray());
                contacts.put(id, contact);
            }
            addPhoneIfAbsent(contact.getJSONArray("phones"), number);
        }
        return new JSArray(contacts.values().toArray());
    }

    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Compares only digits and plus signs, so spacing or punctuation differences don't add
     * duplicates, and the first spelling is kept.
     */
    public static void addPhoneIfAbsent(JSONArray phones, String number) throws JSONException {
        String normalized = number.replaceAll("[^0-9+]", "");
        for (int i = 0; i < phones.length(); i += 1) if (phones.getString(i).replaceAll("[^0-9+]", "").equals(normalized)) return;
        phones.put(number);
    }

    /**
     * commit is synchronous and returns false when the write fails.
     */
    public static void commitOrThrow(SharedPreferences.Editor editor) throws IOException {
        if (!editor.commit()) throw new IOException("Could not save contacts");
    }

    /**
     * Puts each source contact into the map by id. If the id exists, the new numbers are added to
     * the old phone list and the new object, carrying that list, replaces the old one. So the
     * later name wins, phones accumulate, and the entry keeps its original position. A contact
     * without id or phones throws JSONException.
     */
    public static void mergeContacts(LinkedHashMap<String, JSONObject> contacts, JSONArray source) throws JSONException {
        for (int i = 0; i < source.length(); i += 1) {
            JSONObject contact = source.getJSONObject(i);
            String id = contact.getString("id");
            JSONObject current = contacts.get(id);
            if (current != null) {
                JSONArray phones = current.getJSONArray("phones");
                JSONArray nextPhones = contact.getJSONArray("phones");
                for (int phone = 0; phone < nextPhones.length(); phone += 1) {
                    addPhoneIfAbsent(phones, nextPhones.getString(phone));
                }
                contact.put("phones", phones);
            }
            contacts.put(id, contact);
        }
    }

    /**
     * A book synced earlier is dropped with its flag once permission is revoked, and is resynced
     * while permission remains. Without a sync, the stored data is returned as is.
     */
    public static synchronized JSObject loadContacts(Context context) throws IOException, JSONException {
        SharedPreferences preferences = context.getSharedPreferences("device_contacts", Context.MODE_PRIVATE);
        if (preferences.getBoolean("connected", false)) {
            if (!hasContactsPermission(context)) {
                commitOrThrow(preferences.edit()
                    .remove("book")
                    .putBoolean("connected", false));
                return buildContactsResult(context);
            }
            return syncContacts(context);
        }
        return buildContactsResult(context);
    }

    /**
     * Adds contacts to the persisted selection, merging by id with earlier selections. Nothing is
     * removed from the selection here.
     */
    public static synchronized JSObject selectContacts(Context context, JSArray contacts) throws IOException, JSONException {
        LinkedHashMap<String, JSONObject> selected = new LinkedHashMap<>();
        SharedPreferences preferences = context.getSharedPreferences("device_contacts", Context.MODE_PRIVATE);
        mergeContacts(selected, new JSONArray(preferences.getString("selected", "[]")));
        mergeContacts(selected, contacts);
        commitOrThrow(context.getSharedPreferences("device_contacts", Context.MODE_PRIVATE)
            .edit()
            .putString("selected", new JSONArray(selected.values()).toString()));
        return buildContactsResult(context);
    }

    /**
     * Selected contacts go in first and the book merges over them, so a contact in both shows the
     * book's name with phones from both. connected stays false after permission is revoked, even
     * if the flag is still set.
     */
    public static JSObject buildContactsResult(Context context) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("device_contacts", Context.MODE_PRIVATE);
        LinkedHashMap<String, JSONObject> contacts = new LinkedHashMap<>();
        mergeContacts(contacts, new JSONArray(preferences.getString("selected", "[]")));
        boolean connected = preferences.getBoolean("connected", false) && hasContactsPermission(context);
        if (connected) mergeContacts(contacts, new JSONArray(preferences.getString("book", "[]")));
        return new JSObject()
            .put("contacts", new JSArray(contacts.values().toArray()))
            .put("connected", connected);
    }

    public static String quoteJsonString(String value) {
        if (value == null) return "null";
        StringBuilder result = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index += 1) {
            char character = value.charAt(index);
            switch (character) {
                case '\\':
                    result.append("\\\\");
                    break;
                case '"':
                    result.append("\\\"");
                    break;
                case '\b':
                    result.append("\\b");
                    break;
                case '\f':
                    result.append("\\f");
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '\t':
                    result.append("\\t");
                    break;
                default:
                    if (character < 0x20) result.append(String.format("\\u%04x", (int) character));
                    else result.append(character);
                    break;
            }
        }
        return result.append("\"").toString();
    }
}
