package ru.norreno.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON to the chat server with an account's bearer token. The server address defaults to
 * the production API; the system property chat.api.baseUrl points it elsewhere.
 */
public abstract class ApiClient {
  public static final String DEFAULT_BASE_URL = "https://messenger.example/api";

  /** One server answer: its status, the Retry-After delay in ms (0 without one) and its JSON. */
  public static final class Response {
    public final int status;
    public final long retryDelayMs;
    public final JSONObject body;

    Response(int status, long retryDelayMs, JSONObject body) {
      this.status = status;
      this.retryDelayMs = retryDelayMs;
      this.body = body;
    }

    public boolean isSuccessful() {
      return status >= 200 && status < 300;
    }
  }

  public static Response post(String path, String token, JSONObject body) throws IOException {
    // path is appended as is, so it must begin with "/", e.g. "/chats/7/location-shares/3/stop".
    String base = System.getProperty("chat.api.baseUrl", DEFAULT_BASE_URL);
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    try {
      // Allows 15 s to connect and 20 s between reads; a timeout surfaces as an IOException to the
      // caller.
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(20_000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      long retryDelayMs = 0;
      try {
        // A Retry-After of "30" gives 30000 ms. A missing header throws NullPointerException,
        // which the catch absorbs.
        retryDelayMs = Long.parseLong(connection.getHeaderField("Retry-After").trim()) * 1000L;
      } catch (RuntimeException ignored) {
        // No Retry-After, or one given as a date: no server-set delay.
      }
      // For a status of 400 or above the body comes from the error stream, which can be null; the
      // body then stays an empty object.
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      JSONObject json = new JSONObject();
      if (in != null) {
        try (InputStream stream = in) {
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[] chunk = new byte[8192];
          // The whole body is buffered before parsing.
          for (int read; (read = stream.read(chunk)) != -1; ) buffer.write(chunk, 0, read);
          String text = buffer.toString(StandardCharsets.UTF_8.name()).trim();
          // An empty or blank body also gives an empty object.
          if (!text.isEmpty()) json = new JSONObject(text);
        } catch (JSONException ignored) {
          // A body that is not a JSON object reads as empty.
        }
      }
      return new Response(status, retryDelayMs, json);
    } finally {
      // Runs after the body has been read in full, including when reading throws.
      connection.disconnect();
    }
  }
}
