/*
 * Turns a payload map into one of three named plugin events, picked by the type fixed at
 * construction. The caller fills data before run; run reads keys from it, passes each value and
 * its key name to h on a fresh v_2, and hands that object to notifyListeners.
 */
package app.bridge;

import com.getcapacitor.community.database.sqlite.CapacitorSQLitePlugin;
import com.getcapacitor.v_2;

import java.util.HashMap;

public final class EventNotifier implements Runnable {

    // Event payload, filled in by the caller before the task runs
    public HashMap data;
    /**
     * 0 selects the import progress event, 1 the export progress event.
     */
    public final int type;
    public final CapacitorSQLitePlugin plugin;

    public EventNotifier(CapacitorSQLitePlugin plugin, int mode) {
        this.type = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                    v_2 progress = new v_2();
                    progress.h(data.get("progress"), "progress");
                    plugin.notifyListeners("sqliteImportProgressEvent", progress);
            } break;
            case 1: {
                    v_2 progress = new v_2();
                    progress.h(data.get("progress"), "progress");
                    plugin.notifyListeners("sqliteExportProgressEvent", progress);
            } break;
            // Any type other than 0 or 1 lands here, reading both result and message; data must be
            // non-null for every branch.
            default: {
                    v_2 result = new v_2();
                    result.h(data.get("result"), "result");
                    result.h(data.get("message"), "message");
                    plugin.notifyListeners("sqliteBiometricEvent", result);
            }
        }
    }
}
