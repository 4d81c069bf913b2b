package ru.norreno.chat;

import android.content.Context;

/**
 * Whether the chat activity was last seen in the foreground.
 */
public abstract class AppVisibility {
  /**
   * Volatile, so threads other than the writer see the latest value.
   */
  public static volatile boolean foreground;

  public static void setForeground(Context context, boolean visible) {
    foreground = visible;
  }
}
