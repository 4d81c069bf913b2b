/*
 * Broadcast receiver whose kind decides both how target is cast and what a broadcast does. Kind 0
 * finishes a loading activity, 1 dismisses a session handler, 2 passes a component name to a share
 * plugin, 3 updates a constraint tracker from charging, battery or storage broadcasts, 4 forwards
 * phone call state to a Cordova plugin, and any other kind reads the user agent from web settings.
 * Each case returns before the next label, so no case runs into another.
 */
package imageedit;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import androidx.activity.u_2;

import com.capacitorjs.plugins.share.SharePlugin;

import constraints.BatteryTags;
import constraints.ChargingTags;
import constraints.ConstraintTracker;
import constraints.StorageTags;

import internal.ParameterChecks;

import io.ionic.libs.ioncameralib.view.IONCAMRLoadingActivity;

import logging.Logger;

import org.apache.cordova.CoreAndroid;

import session.SessionHandler;

public final class SystemEventReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object target;

    public SystemEventReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int kind = this.kind;
        Object target = this.target;
        SharePlugin sharePlugin;
        ConstraintTracker constraint;
        switch (kind) {
            case 0:
                ((IONCAMRLoadingActivity) target).finish();
                return;
            case 1:
                ((SessionHandler) target).dismiss();
                return;
            case 2:

                sharePlugin = (SharePlugin) target;
                // On Android 13 (API 33) and later, the component name comes through u_2.u and is
                // cast to ComponentName. Older releases get it from SharePlugin.d.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    SharePlugin.c(sharePlugin, (ComponentName) u_2.u(intent));
                } else {
                    SharePlugin.c(sharePlugin, SharePlugin.d(sharePlugin, intent));
                }

                return;
            case 3:

                // Context and intent are checked for null before the tracker is cast.
                ParameterChecks.checkNotNull(context, "context");
                ParameterChecks.checkNotNull(intent, "intent");
                constraint = (ConstraintTracker) target;
                boolean newState;
                // The tracker's mode selects the broadcast family: 0 is charging, 1 is battery
                // level, and anything else is storage. Every inner branch returns, so control
                // never reaches case 4.
                switch (constraint.mode) {
                    case 0:

                        String chargingAction = intent.getAction();
                        // An intent without an action is ignored before anything is logged.
                        if (chargingAction == null) {
                            return;
                        }

                        // The log line carries the charging tag and names the action, for example
                        // "Received android.os.action.CHARGING".
                        Logger.get().log(ChargingTags.TAG, "Received ".concat(chargingAction));
                        // Connected and charging set the state true, while disconnected and
                        // discharging set it false. Any other action leaves the state unchanged.
                        switch (chargingAction) {
                            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                                newState = false;
                                constraint.setState(newState);
                                return;
                            case "android.os.action.DISCHARGING":
                                newState = false;
                                constraint.setState(newState);
                                return;
                            case "android.os.action.CHARGING":
                                newState = true;
                                constraint.setState(newState);
                                return;
                            case "android.intent.action.ACTION_POWER_CONNECTED":
                                newState = true;
                                constraint.setState(newState);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        if (intent.getAction() == null) {
                            return;
                        }

                        Logger.get().log(BatteryTags.TAG, "Received " + intent.getAction());
                        String batteryAction = intent.getAction();
                        if (batteryAction == null) {
                            return;
                        }

                        // Switching on hashCode only narrows the choice. The equals check confirms
                        // the exact string, so a different action with the same hash changes
                        // nothing. BATTERY_OKAY sets the state true and BATTERY_LOW sets it false.
                        switch (batteryAction.hashCode()) {
                            case -1980154005:

                                if (batteryAction.equals("android.intent.action.BATTERY_OKAY")) {
                                    newState = true;
                                    constraint.setState(newState);
                                }

                                return;
                            case 490310653:

                                if (batteryAction.equals("android.intent.action.BATTERY_LOW")) {
                                    newState = false;
                                    constraint.setState(newState);
                                }

                                return;
                            default:
                                return;
                        }
                    default:
                        if (intent.getAction() == null) {
                            return;
                        }

                        Logger.get().log(StorageTags.TAG, "Received " + intent.getAction());
                        String storageAction = intent.getAction();
                        if (storageAction == null) {
                            return;
                        }

                        // Storage follows the same pattern: DEVICE_STORAGE_LOW sets the state
                        // false, DEVICE_STORAGE_OK sets it true, and any other action is dropped.
                        switch (storageAction.hashCode()) {
                            case -1181163412:

                                if (storageAction.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
                                    newState = false;
                                    constraint.setState(newState);
                                }

                                return;
                            case -730838620:

                                if (storageAction.equals("android.intent.action.DEVICE_STORAGE_OK")) {
                                    newState = true;
                                    constraint.setState(newState);
                                }

                                return;
                            default:
                                return;
                        }
                }
            case 4:

                CoreAndroid plugin;
                // The labeled block returns early on a null intent, a different action or a
                // missing state extra. Only a PHONE_STATE intent that carries state breaks out to
                // the code below.
                checkIntent:
                {
                    plugin = (CoreAndroid) target;
                    if (intent != null) {
                        if (!intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                            return;
                        }

                        if (!intent.hasExtra("state")) {
                            return;
                        }
                        break checkIntent;
                    }

                    return;
                }

                // Ringing, off-hook and idle each send a matching lowercase value under
                // "telephone" through the plugin manager's k. Any other state sends nothing.
                String state = intent.getStringExtra("state");
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    plugin.webView.getPluginManager().k("telephone", "ringing");
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    plugin.webView.getPluginManager().k("telephone", "offhook");
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    plugin.webView.getPluginManager().k("telephone", "idle");
                }

                return;
            default:
                ((WebSettings) target).getUserAgentString();
        }
    }
}
