package ru.norreno.chat;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.shadows.ShadowWebView;

import stubs.DeviceKeyStore;

/**
 * Robolectric runs this in place of ChatApplication (its Test-prefixed name): it installs the
 * key store stand-in, a synchronous test WorkManager and a current WebView package, drops the
 * app's static singletons left by the previous test's application, then runs the app's own
 * onCreate unchanged.
 */
public class TestChatApplication extends ChatApplication {
  @Override
  public void onCreate() {
    // Statics survive between tests in Robolectric's sandbox, so they are cleared first and
    // super.onCreate builds this application's own.
    BackgroundDatabase.instance = null;
    BackgroundServiceController.recoveryChecked = false;
    LiveLocationService.instance = null;
    EmergencySirenService.instance = null;
    NearbyForegroundService.instance = null;
    NativeBridgePlugin.instance = null;
    com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin.staticBridge = null;
    // This is set up before super.onCreate so that whatever the app's startup reaches is already
    // in place.
    DeviceKeyStore.install();
    // SynchronousExecutor runs the work on the calling thread.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        this, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    super.onCreate();
  }
}
