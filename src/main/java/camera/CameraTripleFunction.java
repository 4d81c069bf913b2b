/*
 * Wraps a CameraPlugin as a three-argument callback. Invoke casts the arguments to the types the
 * chosen static method takes and passes them with the plugin. The kind fixed at construction picks
 * the method, and that method's return value is passed back as is.
 */
package camera;

import com.capacitorjs.plugins.camera.CameraPlugin;
import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function3;

/// Function3 adapter that forwards its arguments to one of CameraPlugin's static callbacks, selected by kind.
public final class CameraTripleFunction implements Function3 {
    public CameraTripleFunction(final CameraPlugin plugin, final int kind) {
        this.kind   = kind;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke (final Object arg0, final Object arg1, final Object arg2) {
        switch (this.kind) {
            case 0 -> {
                final String text = (String) arg0;
                final PluginCall call = (PluginCall) arg1;
                final String extra = (String) arg2;
                return CameraPlugin.e(this.plugin, text, call, extra);
            }
            // Any kind other than 0 lands here, so the first argument must be a String array or
            // the cast throws ClassCastException.
            default -> {
                final java.lang.String[] values = (java.lang.String[]) arg0;
                final PluginCall call = (PluginCall) arg1;
                final java.lang.String extra = (java.lang.String) arg2;
                return CameraPlugin.d(this.plugin, values, call, extra);
            }
        }
    }

    public final int kind;
    public final com.capacitorjs.plugins.camera.CameraPlugin plugin;
}
