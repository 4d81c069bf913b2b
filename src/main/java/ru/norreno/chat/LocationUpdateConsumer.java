/*
 * Takes a location fix as JSON, checks its time and coordinates, and writes it into every active,
 * unexpired location_shares row while holding the database helper's lock. An upload is scheduled
 * afterwards whether or not the fix was stored.
 */
package ru.norreno.chat;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class LocationUpdateConsumer implements Consumer<JSONObject> {
  public final LiveLocationService service;

  public LocationUpdateConsumer(LiveLocationService service) {
    this.service = service;
  }

  public final void accept(JSONObject json) {
    SQLiteOpenHelper helper = BackgroundDatabase.getInstance(service);
    synchronized(helper) {
      long measured = BackgroundDatabase.parseTimestamp(json.optString("measuredAt"));
      // Fixes with no usable time, or stamped more than 60 s in the future, are ignored.
      if (measured > 0 && measured <= System.currentTimeMillis()+60000) {
        double lat = json.optDouble("lat"); double lng = json.optDouble("lng"); double accuracy = json.optDouble("accuracy");
        // isFinite already rejects NaN and infinity, so the negated comparisons only need to
        // exclude out-of-range values such as latitude 91 or a negative accuracy.
        if (Double.isFinite(lat) && !(Math.abs(lat) > 90) && Double.isFinite(lng) && !(Math.abs(lng) > 180) && Double.isFinite(accuracy) && !(accuracy < 0)) {
          // A row is overwritten only if its stored fix is older or is itself over 60 s in the
          // future; revision is increased so the change can be detected.
          helper.getWritableDatabase().execSQL("UPDATE location_shares SET point=?, measured=?, revision=revision+1 WHERE state='active' AND expires>? AND (measured<? OR measured>?)", new Object[]{json.toString(), measured, System.currentTimeMillis(), measured, System.currentTimeMillis()+60000});
        }
      }
    }
    service.scheduleUpload();
  }
}
