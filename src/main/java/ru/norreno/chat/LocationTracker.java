package ru.norreno.chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location source of LiveLocationService: asks the fused provider first and falls back to the
 * platform LocationManager (for which it is itself the listener) when that fails. Each fix goes to
 * the consumer as {lat, lng, accuracy, measuredAt}.
 */
public final class LocationTracker implements LocationListener {
  /**
   * The interval between updates, used by both the fused and the platform providers.
   */
  public static final long UPDATE_INTERVAL_MS = 15_000L;

  public final LiveLocationService service;
  public final Consumer<JSONObject> consumer;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Read from callbacks that can arrive late; once true, deliver and the request methods do
   * nothing.
   */
  public volatile boolean stopped;
  public CancellationTokenSource cancellationSource;
  public CancellationSignal cancellationSignal;
  public FusedLocationProviderClient locationClient;
  public LocationCallback locationCallback;
  public LocationManager locationManager;
  public boolean updatesRequested;

  public LocationTracker(LiveLocationService service, Consumer<JSONObject> consumer) {
    this.service = service;
    this.consumer = consumer;
  }

  public static boolean canTrack(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public void startUpdates() {
    // A second call requests nothing; restart clears updatesRequested first.
    if (stopped || updatesRequested) return;
    updatesRequested = true;
    // After a fused failure, locationManager is set, and every later start takes the platform
    // path.
    if (locationManager != null) {
      requestPlatformUpdates();
      return;
    }
    try {
      locationClient = LocationServices.getFusedLocationProviderClient(service);
      locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
          deliver(result.getLastLocation());
        }
      };
      // Updates arrive on the main looper at high accuracy, every UPDATE_INTERVAL_MS.
      locationClient.requestLocationUpdates(
              new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS).build(),
              locationCallback, Looper.getMainLooper())
          .addOnFailureListener(error -> {
            // Failures reported after the tracker is stopped are ignored.
            if (!stopped) handleFailure();
          });
    } catch (RuntimeException error) {
      handleFailure();
    }
  }

  public void requestFreshLocation() {
    if (stopped) return;
    if (locationManager == null && locationClient != null) {
      // A new token source is made for each fused one-shot request.
      cancellationSource = new CancellationTokenSource();
      locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationSource.getToken())
          .addOnSuccessListener(this::deliver);
      return;
    }
    // The platform one-shot fix needs API 30 (R); below that, only the periodic updates deliver
    // fixes.
    if (locationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    // GPS is tried first, and only the first enabled provider is asked.
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      if (!isEnabled(provider)) continue;
      cancellationSignal = new CancellationSignal();
      locationManager.getCurrentLocation(provider, cancellationSignal, service.getMainExecutor(), this::deliver);
      return;
    }
  }

  /** Drops the current requests and asks again, with a fresh fix. */
  public void restart() {
    // removeUpdates resets updatesRequested, so startUpdates asks again.
    removeUpdates();
    startUpdates();
    requestFreshLocation();
  }

  /** Re-asks after a change of device state (power, screen, providers). */
  public void refresh() {
    // On the platform path, listeners are registered again, which picks up providers enabled since
    // the last start; the fused path only needs a fresh fix.
    if (locationManager != null) restart();
    else requestFreshLocation();
  }

  /** The fused provider is unavailable: track through LocationManager from now on. */
  public void handleFailure() {
    if (locationClient != null && locationCallback != null) {
      try {
        locationClient.removeLocationUpdates(locationCallback);
      } catch (RuntimeException ignored) {
      }
    }
    locationClient = null;
    locationCallback = null;
    // From here, startUpdates and requestFreshLocation use LocationManager.
    locationManager = service.getSystemService(LocationManager.class);
    // Listeners are registered only if updates were already wanted.
    if (updatesRequested) requestPlatformUpdates();
    requestFreshLocation();
  }

  private void requestPlatformUpdates() {
    if (locationManager == null) return;
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      if (!isEnabled(provider)) continue;
      try {
        // A minimum distance of 0 delivers every timed fix, however little the device moved.
        locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, this, Looper.getMainLooper());
      } catch (SecurityException | IllegalArgumentException ignored) {
        // A provider that cannot be used is skipped.
      }
    }
  }

  private void removeUpdates() {
    if (locationClient != null && locationCallback != null) locationClient.removeLocationUpdates(locationCallback);
    if (locationManager != null) locationManager.removeUpdates(this);
    updatesRequested = false;
  }

  private boolean isEnabled(String provider) {
    try {
      return locationManager.isProviderEnabled(provider);
    } catch (RuntimeException error) {
      return false;
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    deliver(location);
  }

  public void deliver(Location location) {
    if (stopped || location == null) return;
    // A new formatter for each fix, since SimpleDateFormat is not thread-safe. Time 0 gives
    // "1970-01-01T00:00:00.000Z".
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      // An accuracy of 0.0 means the fix reported none.
      consumer.accept(new JSONObject()
          .put("lat", location.getLatitude())
          .put("lng", location.getLongitude())
          .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 0.0)
          .put("measuredAt", format.format(new Date(location.getTime()))));
    } catch (JSONException ignored) {
      // Non-finite coordinates cannot be sent.
    }
  }
}
