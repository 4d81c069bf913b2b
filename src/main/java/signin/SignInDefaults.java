package signin;

import com.google.android.gms.common.api.Scope;

import client.OptionsHolder;

/**
 * Holds shared sign-in defaults; not meant to be instantiated.
 */
public abstract class SignInDefaults {
    public static final OptionsHolder DEFAULT_OPTIONS = new OptionsHolder(1);

    static {
        // The scope instances are created but not stored.
        new Scope(1, "profile");
        new Scope(1, "email");
    }
}
