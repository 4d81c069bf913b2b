/*
 * Wraps a CameraPlugin as a one-argument callback: invoke casts the argument to String and passes
 * it, with the plugin, to one of two static methods.
 */
package camera;

import com.capacitorjs.plugins.camera.CameraPlugin;

import kotlin.jvm.functions.Function1;

/// Function1 adapter that forwards a string to one of CameraPlugin's static callbacks, selected by kind.
public final class CameraStringFunction implements Function1 {
    public CameraStringFunction(final CameraPlugin plugin, final int kind) {
        this.kind   = kind;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke (final Object arg) {
        switch (this.kind) {
            case 0 -> {
                final String value = (String) arg;
                return CameraPlugin.f(this.plugin, value);
            }
            // Every kind other than 0, such as 1 or -1, goes to g, and that method's result is
            // returned unchanged.
            default -> {
                final String value = (String) arg;
                return CameraPlugin.g(this.plugin, value);
            }
        }
    }

    public final int kind;
    public final com.capacitorjs.plugins.camera.CameraPlugin plugin;
}
