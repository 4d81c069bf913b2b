/*
 * Carries a plugin call to one of two static NativeBridgePlugin handlers when run, so the work can
 * go to any executor or handler that accepts a Runnable. Kind 0 goes to forwardWriteClipboardText
 * and any other kind goes to forwardDownloadUpdate.
 */
package ru.norreno.chat;

public final class NativeBridgeRunnable implements Runnable {
    public final int kind;

    public final NativeBridgePlugin plugin;
    public final String name;
    public final com.getcapacitor.PluginCall call;

    public NativeBridgeRunnable(
        NativeBridgePlugin plugin,
        String name,
        com.getcapacitor.PluginCall call,
        int kind
    ) {
        this.kind = kind;

        this.plugin = plugin;
        this.name = name;
        this.call = call;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> NativeBridgePlugin.forwardWriteClipboardText(this.plugin, this.name, this.call);
            default -> NativeBridgePlugin.forwardDownloadUpdate(this.plugin, this.name, this.call);
        }
    }
}
