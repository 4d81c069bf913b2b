// Stand-ins for the device's contacts and media providers, which Robolectric does not have:
// they answer queries from rows a test gives them.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FakeProviders {
  private FakeProviders() {
  }

  private abstract static class Rows extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    static Cursor select(List<Map<String, Object>> rows, String[] projection, String id) {
      MatrixCursor cursor = new MatrixCursor(projection);
      for (Map<String, Object> row : rows) {
        if (id != null && !id.equals(String.valueOf(row.get("_id")))) continue;
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
        cursor.addRow(values);
      }
      return cursor;
    }
  }

  /** content://com.android.contacts: data/phones lists every phone row, data/{id} one row. */
  public static class Contacts extends Rows {
    public static final List<Map<String, Object>> rows = new ArrayList<>();

    public static void add(long id, String lookup, String name, String number) {
      Map<String, Object> row = new HashMap<>();
      row.put("_id", id);
      row.put(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, lookup);
      row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
      row.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
      row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
      rows.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      // Selection, arguments and sort order are ignored here, unlike the contacts provider, which
      // filters and sorts by them; a null projection also fails here, where the provider returns
      // every column.
      return select(rows, projection, "phones".equals(uri.getLastPathSegment()) ? null : uri.getLastPathSegment());
    }
  }

  /**
   * content://media: the files table answers queries through SQLite, with the caller's selection
   * and sort order; each item's file its reads.
   */
  public static class Media extends Rows {
    public static final List<ContentValues> rows = new ArrayList<>();
    public static final Map<String, File> files = new HashMap<>();

    public static void add(long id, int mediaType, String name, File file, long dateAdded) {
      ContentValues row = new ContentValues();
      row.put(MediaStore.Files.FileColumns._ID, id);
      row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
      row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      row.put(MediaStore.MediaColumns.MIME_TYPE,
          mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video/mp4" : "image/png");
      row.put(MediaStore.MediaColumns.SIZE, file.length());
      row.put(MediaStore.MediaColumns.WIDTH, 4);
      row.put(MediaStore.MediaColumns.HEIGHT, 4);
      row.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
      rows.add(row);
      files.put(String.valueOf(id), file);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      SQLiteDatabase table = SQLiteDatabase.create(null);
      table.execSQL("CREATE TABLE files (" + String.join(",", MediaStore.Files.FileColumns._ID,
          MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
          MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
          MediaStore.MediaColumns.DATE_ADDED) + ")");
      for (ContentValues row : rows) table.insert("files", null, row);
      return table.query("files", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
      return uri.getPath().contains("/video/") ? "video/mp4" : "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      File file = files.get(uri.getLastPathSegment());
      if (file == null) throw new FileNotFoundException(uri.toString());
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
  }
}
