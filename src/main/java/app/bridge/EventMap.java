/*
 * A final, raw-typed HashMap subclass that adds no members of its own.
 */
package app.bridge;

import java.util.HashMap;

public final class EventMap extends HashMap {
}
