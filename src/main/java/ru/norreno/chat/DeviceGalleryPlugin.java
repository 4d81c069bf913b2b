package ru.norreno.chat;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import com.getcapacitor.FileUtils;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the device's images and videos from MediaStore for the web layer's gallery: pages of
 * items, one item's thumbnail, and one item's original copied where the web layer can load it.
 * Each request runs off the UI thread through DeviceGalleryRunnable.
 */
@CapacitorPlugin(
    name = "DeviceGallery",
    permissions = {
        @Permission(
            alias = "media",
            strings = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO }
        ),
        @Permission(alias = "storage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
    }
)
public class DeviceGalleryPlugin extends Plugin {
    // Querying the Files table returns images and videos together in one sorted cursor.
    private static final Uri FILES = MediaStore.Files.getContentUri("external");
    // The order matters: dispatchPage reads these columns by index, 0 to 7.
    private static final String[] COLUMNS = {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.WIDTH,
        MediaStore.MediaColumns.HEIGHT,
        MediaStore.MediaColumns.DATE_ADDED
    };

    // A single thread runs the gallery requests one at a time, in order of arrival.
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Android 12 and older have no media permissions: there "media" is read storage access. The
     * web layer knows only "media"; "storage" is asked and reported under that name.
     */
    private static String mediaAlias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "media" : "storage";
    }

    @Override
    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        // The requested aliases are ignored; the alias for this API level is always the one asked.
        super.requestPermissionForAliases(new String[] { mediaAlias() }, call, callbackName);
    }

    @Override
    public Map<String, PermissionState> getPermissionStates() {
        Map<String, PermissionState> states = super.getPermissionStates();
        // On API 33 and later this puts "media" back unchanged; below that, the "storage" state
        // moves to "media". With no state for the alias, "media" maps to null.
        states.put("media", states.remove(mediaAlias()));
        // Either way, "storage" never reaches the web layer.
        states.remove("storage");
        return states;
    }

    @PluginMethod
    public void getPage(PluginCall call) {
        executor.execute(new DeviceGalleryRunnable(this, call, 2));
    }

    @PluginMethod
    public void getThumbnail(PluginCall call) {
        executor.execute(new DeviceGalleryRunnable(this, call, 1));
    }

    @PluginMethod
    public void getOriginal(PluginCall call) {
        executor.execute(new DeviceGalleryRunnable(this, call, 0));
    }

    /** Newest first; offset and limit (default 60) select the page. */
    public static void dispatchPage(DeviceGalleryPlugin plugin, PluginCall call) {
        int offset = call.getInt("offset", 0);
        int limit = call.getInt("limit", 60);
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + "," + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        JSArray items = new JSArray();
        boolean more = false;
        try (Cursor cursor = plugin.getContext().getContentResolver().query(FILES, COLUMNS, selection, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // query can return null when the provider is unavailable; the call is then rejected
            // with this message.
            if (cursor == null) throw new IllegalStateException("Media store unavailable");
            // Offset 0 starts before the first row. Offset 60 moves to row 59, so moveToNext reads
            // row 60. An offset past the end gives an empty page with hasMore false.
            if (offset == 0 || cursor.moveToPosition(offset - 1)) {
                while (cursor.moveToNext()) {
                    // The row after the limit is read only to set hasMore and is not added. A
                    // limit of 0 returns no items; a negative limit never matches, so every
                    // remaining row is returned.
                    if (items.length() == limit) {
                        more = true;
                        break;
                    }
                    long id = cursor.getLong(0);
                    boolean video = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                    items.put(new JSObject()
                        .put("id", String.valueOf(id))
                        .put("type", video ? "video" : "image")
                        .put("uri", itemUri(id, video).toString())
                        .put("name", cursor.getString(2))
                        .put("mime", cursor.getString(3))
                        .put("size", cursor.getLong(4))
                        .put("width", cursor.getInt(5))
                        .put("height", cursor.getInt(6))
                        .put("dateAdded", cursor.getLong(7)));
                }
            }
            call.resolve(new JSObject().put("items", items).put("offset", offset).put("hasMore", more));
        } catch (RuntimeException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /** A JPEG data URL of the item's thumbnail, at most size pixels (default 256) a side. */
    public static void dispatchThumbnail(DeviceGalleryPlugin plugin, PluginCall call) {
        // size bounds both width and height; the default is 256.
        int size = call.getInt("size", 256);
        try {
            Bitmap thumbnail = plugin.getContext().getContentResolver()
                .loadThumbnail(itemUri(call), new Size(size, size), null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG at quality 80 of 100.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            // NO_WRAP keeps the base64 on one line, as a data URL needs.
            call.resolve(new JSObject().put("dataUrl",
                "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)));
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    /** Copies the original into the cache and answers its path and the URL the WebView loads. */
    public static void dispatchOriginal(DeviceGalleryPlugin plugin, PluginCall call) {
        ContentResolver resolver = plugin.getContext().getContentResolver();
        Uri uri = itemUri(call);
        File folder = new File(plugin.getContext().getCacheDir(), "gallery");
        // The copy is named from the id and type; id 42, an image, gives "42-image". A repeat
        // request overwrites the same file.
        File copy = new File(folder, call.getString("id", "") + "-" + (call.getBoolean("video", false) ? "video" : "image"));
        try (InputStream in = resolver.openInputStream(uri)) {
            // openInputStream can return null; that case is rejected instead of copying nothing.
            if (in == null) throw new IllegalStateException("Item unavailable");
            // The cache folder is created only after the item has opened.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("Cache unavailable");
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            }
            call.resolve(new JSObject()
                .put("path", copy.getAbsolutePath())
                .put("mime", resolver.getType(uri))
                .put("webPath", FileUtils.getPortablePath(plugin.getContext(), plugin.getBridge().getLocalUrl(), Uri.fromFile(copy))));
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    private static Uri itemUri(PluginCall call) {
        // A missing id gives 0, and a non-numeric id throws NumberFormatException.
        return itemUri(Long.parseLong(call.getString("id", "0")), Boolean.TRUE.equals(call.getBoolean("video", false)));
    }

    // video picks the Video collection, otherwise Images; the id is appended to that URI, e.g. 42
    // as the last segment.
    private static Uri itemUri(long id, boolean video) {
        return ContentUris.withAppendedId(
            video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }
}
