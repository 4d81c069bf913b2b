package ru.norreno.chat;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the bridge evaluates, where Robolectric keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  /**
   * Static, so scripts from earlier tests stay unless a test clears the list.
   */
  public static final List<String> scripts = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    // Recorded before delegating, so the shadow's own behaviour is kept.
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
