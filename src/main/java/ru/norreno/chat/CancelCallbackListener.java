/*
 * Routes a dialog's cancel event, together with the plugin call that opened the dialog, to one of
 * three static NativeBridgePlugin handlers chosen by kind.
 */
package ru.norreno.chat;

import android.content.DialogInterface;

public final class CancelCallbackListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final com.getcapacitor.PluginCall call;

    public CancelCallbackListener(int kind, com.getcapacitor.PluginCall call) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Kinds 0 and 1 have their own handlers, and any other value goes to
        // forwardPowerSaverCancel.
        switch (kind) {
            case 0 -> NativeBridgePlugin.forwardLiveLocationAccessCancel(this.call, dialog);
            case 1 -> NativeBridgePlugin.forwardLiveLocationBatteryCancel(this.call, dialog);
            default -> NativeBridgePlugin.forwardPowerSaverCancel(this.call, dialog);
        }
    }
}
