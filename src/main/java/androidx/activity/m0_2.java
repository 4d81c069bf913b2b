/*
 * Bound reference whose invoke runs one of three actions selected by mode. Modes 0 and 1 both call
 * updateEnabledCallbacks on an OnBackPressedDispatcher receiver; any other mode shuts down a
 * DatabaseHost receiver.
 */
package androidx.activity;

import core.UnitSingleton;
import coroutines.ScopeOps;
import database.ConnectionManager;
import database.DatabaseHost;
import functions.Action;
import lang.BoundReference;
import lang.Checks;
import scopes.TaskScope;

public final class m0_2 extends BoundReference implements Action {
    public final int mode;

    /**
     * The first seven arguments go to BoundReference unchanged; mode alone selects what invoke
     * does.
     */
    public m0_2(
            int tag,
            Object receiver,
            Class owner,
            String name,
            String signature,
            int flags,
            int moreFlags,
            int mode) {
        super(tag, receiver, owner, name, signature, flags, moreFlags);
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        try {
            switch (mode) {
                case 0:
                    ((OnBackPressedDispatcher) receiver).updateEnabledCallbacks();
                    return UnitSingleton.INSTANCE;
                case 1:
                    ((OnBackPressedDispatcher) receiver).updateEnabledCallbacks();
                    return UnitSingleton.INSTANCE;
                default:
                    // Shutdown order: the coroutine scope is cancelled first, then beforeClose
                    // runs, then the connection pool is closed.
                    DatabaseHost host = (DatabaseHost) receiver;
                    TaskScope scope = host.coroutineScope;
                    if (scope == null) {
                        // throw null follows, so this branch ends even if throwUninitialized
                        // returns.
                        Checks.throwUninitialized("coroutineScope");
                        throw null;
                    }
                    ScopeOps.cancel(scope);
                    host.beforeClose();
                    ConnectionManager manager = host.connectionManager;
                    if (manager != null) {
                        manager.connectionPool.close();
                        return UnitSingleton.INSTANCE;
                    }
                    Checks.throwUninitialized("connectionManager");
                    throw null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Passes checked exceptions through without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
