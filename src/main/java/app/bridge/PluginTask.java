/*
 * Defers a plugin call to whatever thread runs it: run passes the stored plugin and call to the
 * static method d when mode is 0, and to c for any other mode.
 */
package app.bridge;

import com.getcapacitor.community.database.sqlite.CapacitorSQLitePlugin;
import com.getcapacitor.d0_2;

public final class PluginTask implements Runnable {

    public final int mode;
    public final CapacitorSQLitePlugin plugin;
    public final d0_2 call;

    public PluginTask(CapacitorSQLitePlugin plugin, d0_2 call, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: CapacitorSQLitePlugin.d(plugin, call); break;
            default: CapacitorSQLitePlugin.c(plugin, call);
        }
    }
}
