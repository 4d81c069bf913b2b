/*
 * Carries a gallery plugin, a plugin call and a mode into a Runnable whose run passes the call to
 * one DeviceGalleryPlugin dispatcher. Mode 0 selects the original dispatcher, 1 the thumbnail one,
 * and any other value the page one.
 */
package ru.norreno.chat;

import com.getcapacitor.PluginCall;

public final class DeviceGalleryRunnable implements Runnable {
    public final DeviceGalleryPlugin plugin;
    public final PluginCall call;
    /**
     * The mode is fixed at construction, so a given runnable always dispatches the same way.
     */
    public final int mode;

    public DeviceGalleryRunnable(DeviceGalleryPlugin plugin, PluginCall call, int mode) {
        this.plugin = plugin;
        this.call = call;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // The mode picks which gallery operation runs for the call
        switch (mode) {
            case 0:
                DeviceGalleryPlugin.dispatchOriginal(plugin, call);
                break;
            case 1:
                DeviceGalleryPlugin.dispatchThumbnail(plugin, call);
                break;
            default:
                DeviceGalleryPlugin.dispatchPage(plugin, call);
                break;
        }
    }
}
