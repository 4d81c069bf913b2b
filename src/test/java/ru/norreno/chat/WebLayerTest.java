package ru.norreno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.FakeProviders;

@RunWith(RobolectricTestRunner.class)
public class WebLayerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * ShadowAlertDialog keeps reporting the last dialog shown, so the caller passes the one it
   * already handled and waits for a newer one that is showing.
   */
  private static AlertDialog dialog(AlertDialog previous) throws InterruptedException {
    return WebLayer.await(() -> {
      AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      return latest != previous && latest != null && latest.isShowing() ? latest : null;
    });
  }

  @Test
  public void dialogsSettleTheCallFromEachButton() throws Exception {
    WebLayer web = WebLayer.start();
    String battery = web.send("NativeBridge", "showLiveLocationBatteryDialog", new JSONObject());
    AlertDialog first = dialog(null);
    first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(web.answer(battery).getJSONObject("data").getBoolean("accepted"));
    Intent opened = shadowOf(web.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
    // The settings request names this app's own package as a package: URI.
    assertEquals("package:ru.norreno.chat", opened.getDataString());

    String access = web.send("NativeBridge", "showLiveLocationAccessDialog", new JSONObject());
    AlertDialog second = dialog(first);
    second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertFalse(web.answer(access).getJSONObject("data").getBoolean("accepted"));

    String saver = web.send("NativeBridge", "showPowerSaverDialog", new JSONObject());
    // Cancelling, as back or a touch outside would, also settles the call as declined.
    dialog(second).cancel();
    assertFalse(web.answer(saver).getJSONObject("data").getBoolean("accepted"));
  }

  @Test
  public void clipboardAndUpdateDownload() throws Exception {
    WebLayer web = WebLayer.start();
    web.call("NativeBridge", "writeClipboardText", new JSONObject().put("text", "код 1234"));
    assertEquals("код 1234", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    JSONObject download = web.call("NativeBridge", "downloadUpdate", new JSONObject().put("url", "https://app.example/chat.apk"))
        .getJSONObject("data");
    DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(download.getLong("downloadId"));
    assertEquals("https://app.example/chat.apk", shadowOf(request).getUri().toString());
  }

  @Test
  public void removingAnAccountClearsItsPushDataAndWidgets() throws Exception {
    WebLayer web = WebLayer.start();
    JSONObject register = new JSONObject().put("deviceId", "device-1").put("token", "fcm-1")
        .put("accounts", new JSONArray("[{\"accountId\":\"u1\",\"token\":\"tok-1\"}]"));
    assertTrue(web.call("NativeBridge", "registerPush", register).getBoolean("success"));
    assertTrue(PushRegistry.hasAccount(app, "u1"));
    // Widgets owned by u1 must forget it when that account is removed.
    ChatWidgetProvider.saveSnapshot(app, new JSONObject().put("owner", "u1"));
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // This account's id starts with u1, so removing u1 must match the whole id in the tag and
    // leave this notification.
    notifications.notify("native:u1:5", 1, new Notification.Builder(app, "x").setSmallIcon(R.drawable.ic_stat_chat).build());
    notifications.notify("native:u10:5", 1, new Notification.Builder(app, "x").setSmallIcon(R.drawable.ic_stat_chat).build());

    web.call("NativeBridge", "removePushAccount", new JSONObject().put("accountId", "u1"));
    assertFalse(PushRegistry.hasAccount(app, "u1"));
    assertEquals(1, notifications.getActiveNotifications().length);
    assertEquals("native:u10:5", notifications.getActiveNotifications()[0].getTag());
    assertFalse(ChatWidgetProvider.loadSnapshot(app).has("owner"));
    // Invalid registrations are refused before anything is stored.
    JSONObject tooMany = new JSONObject().put("deviceId", "").put("accounts", new JSONArray());
    assertFalse(web.call("NativeBridge", "registerPush", tooMany).getBoolean("success"));
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void widgetsRenderTheSnapshotWithinTheirRowLimit() throws Exception {
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    int unread = shadowOf(widgets).createWidget(ChatWidgets.Unread.class, R.layout.chat_widget);
    int favorites = shadowOf(widgets).createWidget(ChatWidgets.Favorites.class, R.layout.chat_widget);
    int notes = shadowOf(widgets).createWidget(ChatWidgets.Notes.class, R.layout.chat_widget);
    // With no snapshot yet, the widget shows the sign-in text.
    assertEquals("Войдите в В.Чат", text(shadowOf(widgets).getViewFor(unread), R.id.widget_empty));

    JSONArray chats = new JSONArray();
    // There are five chats, chat i has i unread, and only chat 2 is pinned.
    for (int i = 1; i <= 5; i++) chats.put(new JSONObject().put("id", String.valueOf(i)).put("title", "Чат " + i).put("unread", i).put("pinned", i == 2));
    JSONObject snapshot = new JSONObject().put("owner", "u1").put("chats", chats)
        .put("notes", new JSONArray().put(new JSONObject().put("id", "n1").put("title", "Купить хлеб")));
    WebLayer.start().call("NativeBridge", "updateWidgetSnapshot", new JSONObject().put("snapshot", snapshot));

    View unreadView = shadowOf(widgets).getViewFor(unread);
    assertEquals("В.Чат · Непрочитанные", text(unreadView, R.id.widget_header));
    // Three of the five rows fit, so the footer gives the total and points the user to the app.
    assertEquals(3, ((ViewGroup) unreadView.findViewById(R.id.widget_rows)).getChildCount());
    assertEquals("Всего: 5 · Откройте приложение, чтобы увидеть все", text(unreadView, R.id.widget_empty));
    // Rows keep the snapshot's order, so the first row is chat 1, with 1 unread.
    assertEquals("1 новых сообщений", text(((ViewGroup) unreadView.findViewById(R.id.widget_rows)).getChildAt(0), R.id.widget_row_detail));
    View favoritesView = shadowOf(widgets).getViewFor(favorites);
    assertEquals("Чат 2", text(((ViewGroup) favoritesView.findViewById(R.id.widget_rows)).getChildAt(0), R.id.widget_row_title));
    // Only the pinned chat is a favorite, and since every row fits, the footer has no hint.
    assertEquals("Всего: 1", text(favoritesView, R.id.widget_empty));
    assertEquals("Купить хлеб", text(((ViewGroup) shadowOf(widgets).getViewFor(notes).findViewById(R.id.widget_rows)).getChildAt(0), R.id.widget_row_title));

    // A row opens the app at its chat.
    ((ViewGroup) unreadView.findViewById(R.id.widget_rows)).getChildAt(0).performClick();
    Intent open = shadowOf(app).getNextStartedActivity();
    // The link carries the snapshot owner and the chat id: u1 and 1.
    assertEquals("wchat-widget://chat/u1/1", open.getDataString());
    assertEquals("1", open.getStringExtra("chatId"));
  }

  @Test
  public void contactsLoadSyncAndPick() throws Exception {
    Robolectric.setupContentProvider(FakeProviders.Contacts.class, "com.android.contacts");
    FakeProviders.Contacts.rows.clear();
    // Rows 1 and 2 share a lookup key and differ only in phone formatting, and row 3 adds a second
    // number.
    FakeProviders.Contacts.add(1, "anna", "Anna", "+7 900 000-00-01");
    FakeProviders.Contacts.add(2, "anna", "Anna", "+79000000001");
    FakeProviders.Contacts.add(3, "anna", "Anna", "8 (900) 000-00-02");
    // This contact has no lookup key and a padded phone, so its id falls back to the trimmed
    // phone.
    FakeProviders.Contacts.add(4, "", "Boris", "  +7 901 ");
    WebLayer web = WebLayer.start();
    JSONObject loaded = web.call("NativeBridge", "loadContacts").getJSONObject("data");
    // Without READ_CONTACTS the book reports itself as not connected.
    assertFalse(loaded.getBoolean("connected"));

    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    JSONObject synced = web.call("NativeBridge", "syncContacts").getJSONObject("data");
    assertTrue(synced.getBoolean("connected"));
    JSONArray book = synced.getJSONArray("contacts");
    // Anna appears once with two distinct numbers, then Boris.
    assertEquals(2, book.length());
    assertEquals(2, book.getJSONObject(0).getJSONArray("phones").length());
    assertEquals("phone:+7 901", book.getJSONObject(1).getString("id"));

    String pick = web.send("NativeBridge", "pickContacts", new JSONObject());
    Intent picker = WebLayer.await(() -> shadowOf(web.activity).getNextStartedActivityForResult()).intent;
    assertEquals(Intent.ACTION_PICK, picker.getAction());
    // Row 4 is Boris, and the pick is also kept in the device_contacts preferences.
    shadowOf(web.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/4")));
    JSONObject picked = web.answer(pick).getJSONObject("data");
    assertEquals("Boris", picked.getJSONArray("contacts").getJSONObject(0).getString("name"));
    assertTrue(app.getSharedPreferences("device_contacts", 0).getString("selected", "").contains("Boris"));
  }

  /**
   * Native graphics mode makes the PNG and the thumbnail really get encoded and decoded.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void galleryPagesThumbnailsAndOriginals() throws Exception {
    Robolectric.setupContentProvider(FakeProviders.Media.class, "media");
    FakeProviders.Media.rows.clear();
    java.io.ByteArrayOutputStream encoded = new java.io.ByteArrayOutputStream();
    android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, encoded);
    byte[] png = encoded.toByteArray();
    for (int i = 1; i <= 3; i++) {
      File file = new File(app.getCacheDir(), "m" + i + ".png");
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(png);
      }
      FakeProviders.Media.add(i, i == 3 ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
          : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "m" + i + ".png", file, 1000 + i);
    }
    // The newest file is no image or video: the gallery leaves it out.
    FakeProviders.Media.add(4, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, "notes.txt", new File("notes.txt"), 2000);
    WebLayer web = WebLayer.start();
    // Pages come newest first: a page of two holds ids 3 and 2, so hasMore is true, and offset 2
    // leaves id 1 alone.
    JSONObject page = web.call("DeviceGallery", "getPage", new JSONObject().put("limit", 2)).getJSONObject("data");
    assertEquals(2, page.getJSONArray("items").length());
    assertTrue(page.getBoolean("hasMore"));
    assertEquals("3", page.getJSONArray("items").getJSONObject(0).getString("id"));
    assertEquals("video", page.getJSONArray("items").getJSONObject(0).getString("type"));
    JSONObject rest = web.call("DeviceGallery", "getPage", new JSONObject().put("offset", 2)).getJSONObject("data");
    assertEquals("1", rest.getJSONArray("items").getJSONObject(0).getString("id"));
    assertFalse(rest.getBoolean("hasMore"));

    JSONObject thumbnail = web.call("DeviceGallery", "getThumbnail", new JSONObject().put("id", "1").put("size", 64));
    assertTrue(thumbnail.toString(), thumbnail.has("data"));
    // A PNG source still yields a JPEG data URL.
    assertTrue(thumbnail.getJSONObject("data").getString("dataUrl").startsWith("data:image/jpeg;base64,"));
    JSONObject original = web.call("DeviceGallery", "getOriginal", new JSONObject().put("id", "2")).getJSONObject("data");
    // The original is handed over as a file with the source's exact bytes.
    assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(new File(original.getString("path")).toPath())));
    // The page reaches the file through Capacitor's _capacitor_file_ route, not a raw path.
    assertTrue(original.getString("webPath").contains("_capacitor_file_"));
  }

  /**
   * The plugin asks the system asynchronously, so this waits until Robolectric records a
   * permission request and returns its permissions as a set.
   */
  private static HashSet<String> requested(WebLayer web, String plugin, String alias) throws Exception {
    web.send(plugin, "requestPermissions", new JSONObject().put("permissions", new JSONArray().put(alias)));
    return new HashSet<>(Arrays.asList(WebLayer.await(() -> shadowOf(web.activity).getLastRequestedPermission()).requestedPermissions));
  }

  @Test
  public void permissionAliasesAskForWhatTheDeviceGrants() throws Exception {
    assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.NEARBY_WIFI_DEVICES)),
        requested(WebLayer.start(), "NativeBridge", "nearby"));
    assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)),
        requested(WebLayer.start(), "DeviceGallery", "media"));
    // Android 12 and older know no media permissions: the gallery's access is read storage there.
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is a static field that later tests also read, so the finally block puts the old
    // level back.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    try {
      WebLayer web = WebLayer.start();
      assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE)), requested(web, "DeviceGallery", "media"));
      shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
      assertEquals("granted", web.call("DeviceGallery", "checkPermissions").getJSONObject("data").getString("media"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void cameraAndMicrophoneAreGrantedOnlyWithTheirPermissions() {
    WebLayer web = WebLayer.start();
    WebChromeClient client = shadowOf(web.activity.getBridge().getWebView()).getWebChromeClient();
    assertTrue(client instanceof PermissionWebChromeClient);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Request audio = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    client.onPermissionRequest(audio);
    WebLayer.idle();
    assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, audio.granted[0]);
    Request both = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    client.onPermissionRequest(both);
    WebLayer.idle();
    // CAMERA was never granted, so the pair gets no grant at all, not just audio.
    assertNull(both.granted);
  }

  /**
   * This records what grant receives, and deny does nothing, so a null granted means grant was
   * never called.
   */
  private static final class Request extends PermissionRequest {
    final String[] resources;
    String[] granted;

    Request(String... resources) {
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() {}
  }
}
