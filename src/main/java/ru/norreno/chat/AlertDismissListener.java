package ru.norreno.chat;

import org.json.JSONObject;

/**
 * Runs on the activity's UI thread for one alert or call id. Kind 0 closes the emergency overlay
 * that the web layer acknowledged, kind 1 ends call-screen mode when an unanswered call expires,
 * and kind 2 is the overlay's turn-off button. Each leaves call-screen mode only when no call runs.
 */
public final class AlertDismissListener implements Runnable {
  public final MainActivity activity;
  public final String id;
  public final int kind;

  public AlertDismissListener(MainActivity activity, String id, int kind) {
    this.activity = activity;
    this.id = id;
    this.kind = kind;
  }

  @Override
  public void run() {
    // The call state is read once, before the alert is handled, and that snapshot decides the last
    // step.
    JSONObject call = CallForegroundService.getCallState();
    // Kind 1, and any other value, skips both branches and only reaches the call-screen check.
    if (kind == 0) {
      EmergencyAlerts.setAcknowledged(activity, id, true);
      activity.dismissEmergencyScreen(id);
    } else if (kind == 2) {
      EmergencyAlerts.dismissAlert(activity, id);
      activity.dismissEmergencyScreen(id);
    }
    // Call-screen mode is left on while a call is still running (MainActivity.handleCallIntent).
    if (!call.optBoolean("running", false)) activity.setCallScreenMode(false);
  }
}
