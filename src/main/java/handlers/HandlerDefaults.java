/*
 * Exposes a default mode of 0. Loading the class reads the shared linear interpolator and builds a
 * main-looper Handler backed by MessageHandler.
 */
package handlers;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

import animation.InterpolatorHolder;

public abstract class HandlerDefaults {

    public static final int DEFAULT_MODE = 0;

    static {
        LinearInterpolator linearInterpolator = InterpolatorHolder.INTERPOLATOR;
        new Handler(Looper.getMainLooper(), new MessageHandler());
    }
}
