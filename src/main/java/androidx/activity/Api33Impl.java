/*
 * Static one-call wrappers around Android API 33 methods on AccessibilityNodeInfo, Activity,
 * OnBackInvokedDispatcher and Bundle, so other classes can reach these platform types through
 * plain Object parameters. Each wrapper only delegates, and each needs a device on API 33 or
 * newer.
 */
package androidx.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

public abstract class Api33Impl {
    public static final String getUniqueId(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getUniqueId();
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static boolean isTextSelectable(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.isTextSelectable();
    }

    /**
     * Both arguments are cast, so anything other than a dispatcher and a callback fails with
     * ClassCastException; priority 0 is the platform's default priority.
     */
    public static void registerOnBackInvokedCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(0, (OnBackInvokedCallback) callback);
    }

    public static void unregisterOnBackInvokedCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }

    public static Object getParcelable(Bundle bundle, String key, Class cls) {
        return bundle.getParcelable(key, cls);
    }

    /**
     * Takes the key before the bundle, the reverse of getParcelable, and always asks for Bundle
     * elements.
     */
    public static ArrayList getParcelableArrayList(String key, Bundle bundle) {
        return bundle.getParcelableArrayList(key, Bundle.class);
    }
}
