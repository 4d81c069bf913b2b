package ru.norreno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void deepLinkIsStoredAndSentToTheWebLayer() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("wchat://chat/42"));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    MainActivity activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("wchat://chat/42",
        activity.getSharedPreferences("chat_prefs", 0).getString("pending_deep_link", null));
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    assertNotNull(js);
    assertTrue(js, js.contains("chatDeepLink"));
  }
}
