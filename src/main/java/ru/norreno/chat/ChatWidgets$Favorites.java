package ru.norreno.chat;

/**
 * Separate provider class per widget kind; behaviour comes entirely from the base.
 */
public class ChatWidgets$Favorites extends ChatWidgetProvider {}
