/*
 * Dialog click listener that forwards each click, with its call, dialog and button index, to one
 * of NativeBridgePlugin's negative-button handlers, which take no plugin instance. Mode 0 selects
 * the live-location access handler, 1 the live-location battery handler, and any other value the
 * power-saver handler.
 */
package ru.norreno.chat;

import android.content.DialogInterface;

import com.getcapacitor.PluginCall;

public final class NativeBridgeDialogListener implements DialogInterface.OnClickListener {
    public final PluginCall call;
    public final int mode;

    /**
     * The mode comes before the call here, the reverse of NativeBridgeClickListener's argument
     * order.
     */
    public NativeBridgeDialogListener(int mode, PluginCall call) {
        this.mode = mode;
        this.call = call;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The mode picks which dialog button handler of the plugin receives the click
        switch (mode) {
            case 0:
                NativeBridgePlugin.forwardLiveLocationAccessNegative(call, dialog, which);
                break;
            case 1:
                NativeBridgePlugin.forwardLiveLocationBatteryNegative(call, dialog, which);
                break;
            default:
                NativeBridgePlugin.forwardPowerSaverNegative(call, dialog, which);
                break;
        }
    }
}
