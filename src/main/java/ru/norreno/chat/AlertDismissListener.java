package ru.norreno.chat;

import org.json.JSONObject;

/**
 * Runs on the activity's UI thread for one alert or call id. Kind 0 closes the emergency overlay
 * that the web layer acknowledged, kind 1 ends call-screen mode when an unanswered call expires,
 * and kind 2 is the overlay's turn-off button.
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
    JSONObject call = CallForegroundService.getCallState();
    switch (kind) {
      case 0:
        EmergencyAlerts.setAcknowledged(activity, id, true);
        activity.dismissEmergencyScreen(id);
        break;
      case 1:
        // The call was answered when its service now runs for it; only an unanswered call leaves
        // call-screen mode.
        if (!call.optBoolean("running", false) || !id.equals(call.optString("callId"))) {
          activity.setCallScreenMode(false);
        }
        break;
      default:
        EmergencyAlerts.dismissAlert(activity, id);
        activity.dismissEmergencyScreen(id);
        if (!call.optBoolean("running", false)) activity.setCallScreenMode(false);
        break;
    }
  }
}
