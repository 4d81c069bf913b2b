package com.my.tracker.obfuscated;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import applocale.LocaleManager;
import applocale.LocaleParser;
import applocale.LocaleState;
import loader.LoaderOptions;
import loader.LoaderSettings;
import localestorage.LocaleHelper;
import support.LocaleEntry;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final int kind;
    public final Context context;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AppInitializer.initialize(this.context);
                return;
            }
            case 1: {
                Context context = this.context;
                // Earlier versions skip the sync, but syncChecked is still set below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ComponentName componentName = new ComponentName(context,
                            "androidx.appcompat.app.AppLocalesMetadataHolderService");

                    // Only sync once: the holder component is enabled after the stored locales were applied
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        // Stored locales are applied only when none are requested yet, so the
                        // current selection is kept.
                        if (LocaleState.requestedLocales().localeList.locales.isEmpty()) {
                            String localeTags = LocaleHelper.readStoredLocales(context);

                            Object localeManager = context.getSystemService("locale");
                            if (localeManager != null) {
                                LocaleManager.setApplicationLocales(localeManager, LocaleParser.parse(localeTags));
                            }
                        }

                        // Enabling the component (state 1, DONT_KILL_APP) marks the sync as done
                        // even when nothing was applied.
                        context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }

                LocaleState.syncChecked = true;

                return;
            }
            case 2: {
                // Zero core threads with a maximum of one: kind 3 runs off the calling thread, and
                // the worker stops after the task because the keep-alive is 0.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

                executor.execute(new StartupTask(context, 3));

                return;
            }
            // Every kind other than 0 to 2 runs the loader with the default entry.
            default: {
                LoaderOptions options = new LoaderOptions(0);
                LocaleEntry locales = LoaderSettings.defaultEntry;
                LoaderSettings.load(this.context, options, locales, false);
            }
        }
    }


    public StartupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

}
