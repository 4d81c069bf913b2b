/*
 * Wraps one call into a GeolocationPlugin static method as a no-argument function, so the work
 * runs only when invoke() is called. The plugin and call are stored at construction and passed
 * unchanged to whichever method the tag picks.
 */
package app.tasks;

import com.capacitorjs.plugins.geolocation.GeolocationPlugin;
import com.getcapacitor.d0_2;

import kotlin.jvm.functions.Function0;

/** Runs one of the plugin's actions for the captured call, chosen by the tag. */
public final class GeolocationCallable implements Function0 {
    public final int tag;
    public final GeolocationPlugin plugin;
    public final d0_2 pluginCall;

    public GeolocationCallable(GeolocationPlugin plugin, d0_2 pluginCall, int tag) {
        this.tag = tag;
        this.plugin = plugin;
        this.pluginCall = pluginCall;
    }

    @Override
    public final Object invoke() {
        // Tags 0 to 4 map to i, d, h, c and f in that order; any other value, including a negative
        // one, falls to g.
        switch (this.tag) {
            case 0:
                return GeolocationPlugin.i(this.plugin, this.pluginCall);
            case 1:
                return GeolocationPlugin.d(this.plugin, this.pluginCall);
            case 2:
                return GeolocationPlugin.h(this.plugin, this.pluginCall);
            case 3:
                return GeolocationPlugin.c(this.plugin, this.pluginCall);
            case 4:
                return GeolocationPlugin.f(this.plugin, this.pluginCall);
            default:
                return GeolocationPlugin.g(this.plugin, this.pluginCall);
        }
    }
}
