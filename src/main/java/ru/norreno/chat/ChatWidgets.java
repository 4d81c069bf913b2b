package ru.norreno.chat;

/**
 * Holds one provider class per widget kind.
 */
public final class ChatWidgets {
  /**
   * Only holds the nested provider classes and is never instantiated.
   */
  private ChatWidgets() {
  }

  /**
   * Separate provider class per widget kind; behaviour comes entirely from the base.
   */
  public static class Unread extends ChatWidgetProvider {}

  /**
   * Separate provider class per widget kind; behaviour comes entirely from the base.
   */
  public static class Favorites extends ChatWidgetProvider {}

  /**
   * Separate provider class per widget kind; behaviour comes entirely from the base.
   */
  public static class Notes extends ChatWidgetProvider {}
}
