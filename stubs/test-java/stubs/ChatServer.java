// Stand-in for the chat server, which cannot be had here: a small HTTP server on loopback with
// just the endpoints the app posts to. It keeps what it receives in memory and answers from it.
// Accounts are bearer tokens it was told about (addAccount); pushes for a user are queued per
// device it registered (several accounts may share one device id), sealed with that device's nativePushKey (AES-GCM, the transport id as
// associated data) and handed out by /push/inbox.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatServer implements AutoCloseable {
  public static final String TRANSPORT_ID = "wchat-native-1";
  private static final Pattern CHAT = Pattern.compile("/chats/([^/]+)/(messages|read)");
  private static final Pattern SHARE = Pattern.compile("/chats/([^/]+)/location-shares/([^/]+)/(points|stop)");

  /** One request as received: path, the bearer token and the JSON body. */
  public static final class Request {
    public final String path;
    public final String token;
    public final JSONObject body;

    Request(String path, String token, JSONObject body) {
      this.path = path;
      this.token = token;
      this.body = body;
    }
  }

  private final HttpServer server;
  private final Map<String, String> accounts = new HashMap<>();
  /** userId + " " + deviceId -> {userId, pushKey, deviceId} */
  private final Map<String, String[]> devices = new LinkedHashMap<>();
  /** userId + " " + deviceId -> queued envelopes with their notification ids */
  private final Map<String, List<JSONObject>> queues = new HashMap<>();
  private final Map<String, List<JSONObject>> messages = new HashMap<>();
  private final Map<String, Long> readMarks = new HashMap<>();
  private final Map<String, List<JSONObject>> sharePoints = new HashMap<>();
  private final Map<String, Boolean> stoppedShares = new HashMap<>();
  private final Map<String, Integer> refusals = new HashMap<>();
  public final List<Request> requests = new ArrayList<>();
  private long nextMessageId = 1000;

  public ChatServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws Exception {
    ChatServer chat = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    for (int i = 1; i + 1 < args.length; i += 2) chat.addAccount(args[i], args[i + 1]);
    System.out.println("Chat server stand-in on " + chat.baseUrl());
    Thread.currentThread().join();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public synchronized void addAccount(String userId, String token) {
    accounts.put(token, userId);
  }

  /** The next count requests to paths starting with prefix are answered with status. */
  public synchronized void refuse(String prefix, int status, int count) {
    refusals.put(prefix + " " + status, count);
  }

  public synchronized List<JSONObject> messages(String chatId) {
    return new ArrayList<>(messages.getOrDefault(chatId, new ArrayList<>()));
  }

  public synchronized Long readMark(String chatId) {
    return readMarks.get(chatId);
  }

  public synchronized List<JSONObject> sharePoints(String chatId, String shareId) {
    return new ArrayList<>(sharePoints.getOrDefault(chatId + ":" + shareId, new ArrayList<>()));
  }

  public synchronized boolean shareStopped(String chatId, String shareId) {
    return stoppedShares.getOrDefault(chatId + ":" + shareId, false);
  }

  public synchronized List<String> devicesOf(String userId) {
    List<String> result = new ArrayList<>();
    for (String[] device : devices.values()) {
      if (device[0].equals(userId)) result.add(device[2]);
    }
    return result;
  }

  /** Queues a push for every device the user registered, sealed with that device's key. */
  public synchronized void push(String userId, JSONObject payload) throws Exception {
    for (String deviceId : devicesOf(userId)) {
      String key = userId + " " + deviceId;
      queues.computeIfAbsent(key, id -> new ArrayList<>()).add(new JSONObject()
          .put("event", payload.optString("notificationId")).put("envelope", seal(devices.get(key)[1], payload)));
    }
  }

  /** The envelope the transport carries: payload sealed with a device's push key. */
  public static JSONObject seal(String pushKey, JSONObject payload) throws Exception {
    byte[] key = Base64.getUrlDecoder().decode(pushKey);
    byte[] nonce = new byte[12];
    new SecureRandom().nextBytes(nonce);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    cipher.updateAAD(TRANSPORT_ID.getBytes(StandardCharsets.UTF_8));
    byte[] sealed = cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    return new JSONObject()
        .put("transport", TRANSPORT_ID)
        .put("nonce", encoder.encodeToString(nonce))
        .put("ciphertext", encoder.encodeToString(sealed));
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status;
    JSONObject answer;
    try {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      String path = exchange.getRequestURI().getPath();
      synchronized (this) {
        requests.add(new Request(path, token, body));
        Integer refused = refusedStatus(path);
        if (!"POST".equals(exchange.getRequestMethod())) {
          status = 405;
          answer = error("method");
        } else if (refused != null) {
          status = refused;
          answer = error("refused");
        } else {
          Object[] result = route(path, token, body);
          status = (Integer) result[0];
          answer = (JSONObject) result[1];
        }
      }
    } catch (Exception failure) {
      status = 400;
      answer = error(String.valueOf(failure.getMessage()));
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Integer refusedStatus(String path) {
    for (Iterator<Map.Entry<String, Integer>> it = refusals.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, Integer> entry = it.next();
      String[] rule = entry.getKey().split(" ");
      if (!path.startsWith(rule[0])) continue;
      if (entry.getValue() <= 1) it.remove();
      else entry.setValue(entry.getValue() - 1);
      return Integer.parseInt(rule[1]);
    }
    return null;
  }

  private Object[] route(String path, String token, JSONObject body) throws Exception {
    Matcher share = SHARE.matcher(path);
    if (share.matches()) {
      // Share credentials are not accounts: any non-empty one is accepted for its share.
      if (token.isEmpty()) return new Object[] {401, error("unauthorized")};
      String key = share.group(1) + ":" + share.group(2);
      if (stoppedShares.getOrDefault(key, false)) return new Object[] {410, error("share ended")};
      if ("stop".equals(share.group(3))) stoppedShares.put(key, true);
      else sharePoints.computeIfAbsent(key, k -> new ArrayList<>()).add(body);
      return new Object[] {200, data(new JSONObject().put("ok", true))};
    }
    String userId = accounts.get(token);
    if (userId == null) return new Object[] {401, error("unauthorized")};
    if ("/push/token".equals(path)) {
      if (body.optString("deviceId").isEmpty() || body.optString("nativePushKey").isEmpty()) {
        return new Object[] {422, error("deviceId and nativePushKey required")};
      }
      String deviceId = body.getString("deviceId");
      devices.put(userId + " " + deviceId, new String[] {userId, body.getString("nativePushKey"), deviceId});
      return new Object[] {200, data(new JSONObject().put("ok", true))};
    }
    if ("/push/inbox".equals(path)) {
      String key = userId + " " + body.optString("deviceId");
      String[] device = devices.get(key);
      if (device == null) return new Object[] {404, error("unknown device")};
      if (!sha256Hex(device[1]).equals(body.optString("keyHash"))) return new Object[] {409, error("key mismatch")};
      List<JSONObject> queue = queues.computeIfAbsent(key, id -> new ArrayList<>());
      JSONArray acknowledged = body.optJSONArray("acknowledged");
      for (int i = 0; acknowledged != null && i < acknowledged.length(); i++) {
        String event = acknowledged.getString(i);
        queue.removeIf(item -> item.optString("event").equals(event));
      }
      JSONArray envelopes = new JSONArray();
      for (JSONObject item : queue) {
        if (envelopes.length() == 8) break;
        envelopes.put(item.getJSONObject("envelope"));
      }
      return new Object[] {200, data(new JSONObject().put("envelopes", envelopes))};
    }
    Matcher chat = CHAT.matcher(path);
    if (chat.matches()) {
      String chatId = chat.group(1);
      if ("messages".equals(chat.group(2))) {
        if (body.optString("text").isEmpty()) return new Object[] {422, error("text required")};
        JSONObject message = new JSONObject(body.toString())
            .put("id", String.valueOf(++nextMessageId)).put("chatId", chatId).put("senderId", userId);
        messages.computeIfAbsent(chatId, id -> new ArrayList<>()).add(message);
        return new Object[] {201, data(new JSONObject().put("message", message))};
      }
      long messageId = Long.parseLong(body.optString("messageId", "0"));
      readMarks.merge(chatId, messageId, Math::max);
      return new Object[] {200, data(new JSONObject().put("chatId", chatId).put("messageId", readMarks.get(chatId)))};
    }
    return new Object[] {404, error("not found")};
  }

  private static JSONObject data(JSONObject value) throws JSONException {
    return new JSONObject().put("data", value);
  }

  private static JSONObject error(String message) {
    try {
      return new JSONObject().put("error", message);
    } catch (JSONException impossible) {
      return new JSONObject();
    }
  }

  private static String sha256Hex(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format(Locale.ROOT, "%02x", b & 255));
    }
    return hex.toString();
  }
}
