package ru.norreno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class LiveLocationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ChatServer server;

  /**
   * Formats now plus the offset as a UTC ISO-8601 time with milliseconds; a negative offset gives
   * a past time, so isoIn(-1) is already expired.
   */
  static String isoIn(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(System.currentTimeMillis() + millis));
  }

  /**
   * A share in chat "5" that expires in one hour; stored rows are keyed "chatId:shareId", e.g.
   * "5:s1".
   */
  private static JSONObject share(String shareId, String owner) throws Exception {
    return new JSONObject().put("chatId", "5").put("shareId", shareId).put("ownerId", owner)
        .put("refreshToken", "share-token").put("expiresAt", isoIn(3_600_000));
  }

  /**
   * Polls for up to ten seconds and drains the web layer between checks; fails if the condition
   * never holds.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      WebLayer.idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Before
  public void startServer() throws Exception {
    server = new ChatServer(0);
    // Routes the app's API calls to the local stub server; cleared after each test with the server
    // closed.
    System.setProperty("chat.api.baseUrl", server.baseUrl());
    // Fine and background location plus an enabled GPS provider are needed before the service can
    // receive simulated fixes.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  @After
  public void stopServer() {
    System.clearProperty("chat.api.baseUrl");
    server.close();
  }

  @Test
  public void shareStartedFromTheWebLayerUploadsFixesAndStopsFromItsNotification() throws Exception {
    WebLayer web = WebLayer.start();
    JSONObject answer = web.call("NativeBridge", "startLocationShare", new JSONObject().put("share", share("s1", "u1")));
    assertTrue(answer.getJSONObject("data").getBoolean("started"));
    // startLocationShare only asks for the service; the test builds it from that same intent and
    // delivers the start command itself.
    Intent start = shadowOf(app).getNextStartedService();
    ServiceController<LiveLocationService> service =
        Robolectric.buildService(LiveLocationService.class, start).create().startCommand(0, 1);
    WebLayer.idle();
    assertEquals(service.get(), LiveLocationService.instance);

    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(55.75);
    fix.setLongitude(37.61);
    fix.setAccuracy(8f);
    fix.setTime(System.currentTimeMillis());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    await(() -> !server.sharePoints("5", "s1").isEmpty());
    JSONObject sent = server.sharePoints("5", "s1").get(0);
    assertEquals(55.75, sent.getDouble("lat"), 1e-9);
    assertEquals("share-token", server.requests.get(0).token);
    // After a successful upload the pending point is cleared from the stored share.
    await(() -> BackgroundDatabase.getInstance(app).findShare("5:s1").isNull("point"));

    // The notification's stop action only marks the share "stopping"; the server call and the row
    // removal happen in the background sync work.
    service.withIntent(new Intent(app, LiveLocationService.class).setAction("ru.norreno.chat.LOCATION_STOP_V2")).startCommand(0, 2);
    assertEquals("stopping", BackgroundDatabase.getInstance(app).findShare("5:s1").getString("state"));
    TestWork.run(app, "wchat.background.sync.v2");
    assertTrue(server.shareStopped("5", "s1"));
    assertNull(BackgroundDatabase.getInstance(app).findShare("5:s1"));
  }

  @Test
  public void failedUploadsBackOffAndTerminalRefusalsEndTheShare() throws Exception {
    BackgroundDatabase shares = BackgroundDatabase.getInstance(app);
    shares.upsertShare(share("s2", "u1"));
    shares.getWritableDatabase().execSQL("UPDATE location_shares SET point=?",
        new Object[] {new JSONObject().put("lat", 1).put("lng", 2).put("accuracy", 3).put("measuredAt", isoIn(0)).toString()});
    // A 503 is retryable: runSync returns true, the attempt count rises to one and the next try is
    // scheduled for later.
    server.refuse("/chats/5/location-shares/s2", 503, 1);
    assertTrue(LocationSyncer.runSync(app));
    JSONObject retried = shares.findShare("5:s2");
    assertEquals(1, retried.getInt("attempts"));
    // Not due yet: nothing is sent.
    assertFalse(LocationSyncer.runSync(app));
    assertEquals(1, server.requests.size());

    // A next_attempt of 0 makes the retry due at once.
    shares.getWritableDatabase().execSQL("UPDATE location_shares SET next_attempt=?", new Object[] {0});
    // A 404 is terminal: the share row is deleted and runSync reports nothing to retry.
    server.refuse("/chats/5/location-shares/s2", 404, 1);
    assertFalse(LocationSyncer.runSync(app));
    assertNull(shares.findShare("5:s2"));
  }

  @Test
  public void backoffDoublesFromFifteenSecondsUpToFifteenMinutes() throws Exception {
    BackgroundDatabase shares = BackgroundDatabase.getInstance(app);
    shares.upsertShare(share("s3", "u1"));
    // The delay starts at 15 s and doubles up to a 15-minute cap (900_000 ms); each check allows
    // one second between the write and the read.
    long[] expected = {15_000, 30_000, 60_000, 120_000, 240_000, 480_000, 900_000, 900_000};
    for (long delay : expected) {
      shares.scheduleRetry(shares.findShare("5:s3"), 0);
      long wait = shares.findShare("5:s3").getLong("next_attempt") - System.currentTimeMillis();
      assertTrue(delay + " vs " + wait, wait > delay - 1_000 && wait <= delay);
    }
    // A 48-hour second argument is capped at 24 hours.
    shares.scheduleRetry(shares.findShare("5:s3"), 48L * 3600_000L);
    long wait = shares.findShare("5:s3").getLong("next_attempt") - System.currentTimeMillis();
    assertTrue(wait > 24L * 3600_000L - 1_000 && wait <= 24L * 3600_000L);
  }

  @Test
  public void staleResultsAndRetriesDoNotOverwriteNewerState() throws Exception {
    BackgroundDatabase shares = BackgroundDatabase.getInstance(app);
    shares.upsertShare(share("s4", "u1"));
    JSONObject read = shares.findShare("5:s4");
    // Bumping revision stands for a write made after `read` was taken; results and retries based
    // on the older snapshot must not apply.
    shares.getWritableDatabase().execSQL("UPDATE location_shares SET point=?, revision=revision+1", new Object[] {"{}"});
    shares.recordShareResult(read, false);
    assertFalse(shares.findShare("5:s4").isNull("point"));
    // With retries reset, a retry scheduled from the stale snapshot must leave attempts at 0.
    shares.resetRetries();
    shares.scheduleRetry(read, 0);
    assertEquals(0, shares.findShare("5:s4").getInt("attempts"));
  }

  @Test
  public void fixesFromTheFutureOrOlderThanTheStoredPointAreIgnored() throws Exception {
    BackgroundDatabase shares = BackgroundDatabase.getInstance(app);
    shares.upsertShare(share("s5", "u1"));
    LiveLocationService service = Robolectric.buildService(LiveLocationService.class).create().get();
    LocationUpdateConsumer consumer = new LocationUpdateConsumer(service);
    JSONObject fix = new JSONObject().put("lat", 10).put("lng", 20).put("accuracy", 5);
    // Measured two minutes ahead: rejected as coming from the future.
    consumer.accept(new JSONObject(fix.toString()).put("measuredAt", isoIn(120_000)));
    assertTrue(shares.findShare("5:s5").isNull("point"));
    consumer.accept(new JSONObject(fix.toString()).put("measuredAt", isoIn(-1_000)));
    // Measured at -5 s, older than the stored -1 s point, so it is ignored.
    consumer.accept(new JSONObject(fix.toString()).put("lat", 11).put("measuredAt", isoIn(-5_000)));
    assertEquals(10, new JSONObject(shares.findShare("5:s5").getString("point")).getInt("lat"));
    // A latitude of 95 lies outside -90..90, so the stored point stays at 10.
    consumer.accept(new JSONObject(fix.toString()).put("lat", 95).put("measuredAt", isoIn(0)));
    assertEquals(10, new JSONObject(shares.findShare("5:s5").getString("point")).getInt("lat"));
  }

  @Test
  public void oneOwnerSharesAtATimeAndExpiredSharesEnd() throws Exception {
    BackgroundDatabase shares = BackgroundDatabase.getInstance(app);
    shares.upsertShare(share("s6", "u1"));
    // Only one owner shares at a time: a share from u2 moves u1's active share to "stopping".
    shares.upsertShare(share("s7", "u2"));
    assertEquals("stopping", shares.findShare("5:s6").getString("state"));
    assertEquals("active", shares.findShare("5:s7").getString("state"));
    // An expiry of 1 ms after the epoch is long past; findShare no longer returns the row.
    shares.getWritableDatabase().execSQL("UPDATE location_shares SET expires=? WHERE id=?", new Object[] {1, "5:s7"});
    assertNull(shares.findShare("5:s7"));
    assertFalse(shares.hasActiveShares());
    try {
      // An already-expired share is refused with IllegalArgumentException.
      shares.upsertShare(share("s8", "u1").put("expiresAt", isoIn(-1)));
      throw new AssertionError("expired share accepted");
    } catch (IllegalArgumentException expected) {
      // rejected before any write
    }
  }

  @Test
  public void legacySharesMigrateThroughTheBackgroundSync() throws Exception {
    // Legacy shares sit as a JSON array under "shares"; the sync migrates live ones, drops expired
    // ones and removes the key.
    app.getSharedPreferences("chat_live_location_v1", 0).edit()
        .putString("shares", new JSONArray().put(share("s9", "u1")).put(share("s10", "u1").put("expiresAt", isoIn(-1))).toString())
        .commit();
    BackgroundServiceController.scheduleBackgroundSync(app);
    TestWork.run(app, "wchat.background.sync.v2");
    assertEquals("active", BackgroundDatabase.getInstance(app).findShare("5:s9").getString("state"));
    assertNull(BackgroundDatabase.getInstance(app).findShare("5:s10"));
    assertFalse(app.getSharedPreferences("chat_live_location_v1", 0).contains("shares"));
  }

  @Test
  public void webLayerStopsSharesOneAllOrOthers() throws Exception {
    BackgroundDatabase shares = BackgroundDatabase.getInstance(app);
    WebLayer web = WebLayer.start();
    shares.upsertShare(share("s11", "u1"));
    // A second share of owner u1 in chat 6, written directly with an empty credential.
    shares.getWritableDatabase().execSQL("INSERT INTO location_shares(id,chat_id,share_id,owner,credential,expires,state)"
        + " VALUES(?,?,?,?,?,?,?)", new Object[] {"6:s12", "6", "s12", "u1", "", System.currentTimeMillis() + 3_600_000, "active"});
    // Only shares of owners other than u1 are stopped, so both u1 shares stay active.
    web.call("NativeBridge", "stopOtherLocationShares", new JSONObject().put("ownerId", "u1"));
    assertEquals("active", shares.findShare("5:s11").getString("state"));
    web.call("NativeBridge", "stopLocationShare", new JSONObject().put("chatId", "5").put("shareId", "s11"));
    assertEquals("stopping", shares.findShare("5:s11").getString("state"));
    assertEquals("active", shares.findShare("6:s12").getString("state"));
    // A call that names no share stops none.
    web.call("NativeBridge", "stopLocationShare");
    assertEquals("active", shares.findShare("6:s12").getString("state"));
    // Stops every share, whatever its chat or owner.
    web.call("NativeBridge", "stopAllLocationShares");
    assertEquals("stopping", shares.findShare("6:s12").getString("state"));
  }
}
