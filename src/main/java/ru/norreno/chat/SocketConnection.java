package ru.norreno.chat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** One TCP link to a nearby peer, carrying one JSON packet a line. */
public final class SocketConnection {
  public final Socket socket;
  public final BufferedReader reader;
  private final OutputStream out;

  public SocketConnection(Socket socket) throws IOException {
    this.socket = socket;
    // Both directions use UTF-8 so multibyte text survives.
    this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    this.out = socket.getOutputStream();
  }

  /**
   * Synchronized so that lines from several threads never interleave. A line containing a newline
   * would arrive as two packets.
   */
  public synchronized void send(String line) throws IOException {
    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }
}
