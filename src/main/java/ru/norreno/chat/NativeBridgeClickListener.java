/*
 * Carries a NativeBridgePlugin, a plugin call and a mode into a dialog click listener that
 * forwards each click to one of the plugin's positive-button handlers. The plugin, call, dialog
 * and button index are passed along. Mode 0 selects the live-location access handler, 1 the
 * live-location battery handler, and any other value the power-saver handler.
 */
package ru.norreno.chat;

import android.content.DialogInterface;

import com.getcapacitor.PluginCall;

public final class NativeBridgeClickListener implements DialogInterface.OnClickListener {
    public final NativeBridgePlugin plugin;
    public final PluginCall call;
    /**
     * The mode is fixed at construction, so one listener always reaches the same handler.
     */
    public final int mode;

    public NativeBridgeClickListener(NativeBridgePlugin plugin, PluginCall call, int mode) {
        this.plugin = plugin;
        this.call = call;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The mode picks which dialog button handler of the plugin receives the click
        switch (mode) {
            case 0:
                NativeBridgePlugin.forwardLiveLocationAccessPositive(plugin, call, dialog, which);
                break;
            case 1:
                NativeBridgePlugin.forwardLiveLocationBatteryPositive(plugin, call, dialog, which);
                break;
            default:
                NativeBridgePlugin.forwardPowerSaverPositive(plugin, call, dialog, which);
                break;
        }
    }
}
