/*
 * Holds one shared set instance that SuspendTask kind 0 recognises by reference, not by its
 * contents.
 */
package app.imaging;

import java.util.LinkedHashSet;

public abstract class SentinelSets {
    public static final LinkedHashSet sentinelSet = new LinkedHashSet();
}
