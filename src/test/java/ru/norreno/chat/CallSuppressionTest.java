package ru.norreno.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallSuppressionTest {
  @Test
  public void suppressedCallStaysSilentAndExpiredEntriesArePruned() {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences state = app.getSharedPreferences("incoming_call_state", 0);
    // A timestamp one millisecond in the past counts as expired, and a string stored where a long
    // is expected is unreadable; suppressing any call prunes both.
    state.edit().putLong("old", System.currentTimeMillis() - 1).putString("junk", "x").commit();

    CallSuppression.suppressCall(app, "call-1");

    assertTrue(CallSuppression.isCallSuppressed(app, "call-1"));
    assertFalse(CallSuppression.isCallSuppressed(app, "call-2"));
    assertFalse(state.contains("old"));
    assertFalse(state.contains("junk"));
  }
}
