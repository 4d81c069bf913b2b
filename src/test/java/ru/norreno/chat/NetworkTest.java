package ru.norreno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
  /**
   * Written by the test thread and read by the stream handler on whatever thread opens the
   * connection, so it is volatile.
   */
  private static volatile int mapPort;
  /**
   * The JVM accepts a URL stream handler factory once and throws on a second call, so later tests
   * only update mapPort.
   */
  private static boolean routed;

  /** Sends https requests for the map hosts to the loopback map server; nothing leaves the machine. */
  private static synchronized void routeMapHostsToLoopback() {
    if (routed) return;
    routed = true;
    // Returning null for every other protocol keeps the built-in handlers, including plain http,
    // which the rewritten loopback URL below depends on.
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) throws IOException {
        // Any other https host fails at once, so no test can reach the network through URL.
        if (!url.getHost().startsWith("api-maps.yandex.")) throw new IOException("No network in tests: " + url);
        return new URL("http://127.0.0.1:" + mapPort + url.getFile()).openConnection();
      }
    });
  }

  /**
   * A bare GET whose header map is handed back as given; callers pass immutable Map.of maps.
   */
  private static WebResourceRequest get(String url, Map<String, String> headers) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  @Test
  public void mapRequestsAreFetchedNativelyFollowingOnlyMapRedirects() throws Exception {
    // The server's handler runs on its own threads, so the recorded headers go into thread-safe
    // lists.
    List<String> referers = new CopyOnWriteArrayList<>();
    List<String> cookies = new CopyOnWriteArrayList<>();
    // Port 0 takes any free loopback port; backlog 0 leaves the system default.
    HttpServer maps = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    maps.createContext("/", exchange -> {
      referers.add(exchange.getRequestHeaders().getFirst("Referer"));
      // String.valueOf turns a missing Cookie header into "null", which the assertion below
      // expects.
      cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/moved")) exchange.getResponseHeaders().set("Location", "https://api-maps.yandex.com/2.1/");
      if (path.equals("/away")) exchange.getResponseHeaders().set("Location", "https://tracker.example/x");
      byte[] body = "ymaps.ready()".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=\"utf-8\"");
      // Every path but /2.1/ answers 302 with no body; a length of -1 tells the exchange there is
      // none.
      exchange.sendResponseHeaders(path.equals("/2.1/") ? 200 : 302, path.equals("/2.1/") ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (path.equals("/2.1/")) out.write(body);
      }
    });
    maps.start();
    mapPort = maps.getAddress().getPort();
    routeMapHostsToLoopback();
    try {
      WebLayer web = WebLayer.start();
      YandexMapsWebViewClient client = (YandexMapsWebViewClient) org.robolectric.Shadows.shadowOf(web.activity.getBridge().getWebView()).getWebViewClient();
      WebResourceResponse response = client.shouldInterceptRequest(web.activity.getBridge().getWebView(),
          get("https://api-maps.yandex.ru/moved", Map.of("User-Agent", "ua", "Cookie", "session=1")));
      assertEquals(200, response.getStatusCode());
      assertEquals("text/javascript", response.getMimeType());
      // The quoted charset parameter comes back without its quotes.
      assertEquals("utf-8", response.getEncoding());
      assertEquals("ymaps.ready()", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
      // The Referer comes from the client, since the request carried none; the session cookie is
      // not forwarded.
      assertEquals("https://messenger.example/", referers.get(0));
      assertEquals("null", cookies.get(0));

      // A redirect off the map hosts, or a request for another host, is left to the WebView.
      assertNull(client.shouldInterceptRequest(web.activity.getBridge().getWebView(), get("https://api-maps.yandex.ru/away", Map.of())));
      // Only https on the default port and without user info counts as a map URL.
      assertFalse(YandexMapsWebViewClient.isYandexMapsUrl("http://api-maps.yandex.ru/2.1/"));
      assertFalse(YandexMapsWebViewClient.isYandexMapsUrl("https://user@api-maps.yandex.ru/2.1/"));
      assertFalse(YandexMapsWebViewClient.isYandexMapsUrl("https://api-maps.yandex.ru:8443/2.1/"));
    } finally {
      maps.stop(0);
    }
  }

  /**
   * The probe socket closes on return, so nothing listens on the port until someone binds it.
   */
  private static int freePort() throws IOException {
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return probe.getLocalPort();
    }
  }

  /** Debian's microsocks on loopback, with a username and password. */
  private static Process startSocks(int port) throws Exception {
    // The proxy demands this username and password; stderr is merged into stdout.
    Process socks = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port), "-u", "user", "-P", "secret")
        .redirectErrorStream(true).start();
    long deadline = System.currentTimeMillis() + 5_000;
    // Polls every 50 ms for up to 5 s until the proxy accepts a connection.
    while (System.currentTimeMillis() < deadline) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        return socks;
      } catch (IOException notYet) {
        Thread.sleep(50);
      }
    }
    // A proxy that never came up is killed before the test fails.
    socks.destroy();
    throw new AssertionError("microsocks did not start");
  }

  /**
   * Sends one raw request and returns only the status line; ISO-8859-1 maps bytes to chars one to
   * one.
   */
  private static String exchange(int port, String request) throws IOException {
    try (Socket client = new Socket("127.0.0.1", port)) {
      client.setSoTimeout(5_000);
      client.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      return new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
    }
  }

  @Test
  public void localProxyTunnelsThroughTheSocksProxy() throws Exception {
    int socksPort = freePort();
    Process socks = startSocks(socksPort);
    ServerSocket target = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
    Thread pong = new Thread(() -> {
      try (Socket peer = target.accept()) {
        // Waits for up to four bytes ("ping") and answers with a full line, so readLine on the
        // client side returns.
        peer.getInputStream().read(new byte[4]);
        peer.getOutputStream().write("pong\n".getBytes(StandardCharsets.UTF_8));
      } catch (IOException ignored) {
        // The test failed elsewhere.
      }
    });
    pong.start();
    try {
      WebLayer web = WebLayer.start();
      // The connectivity check targets the proxy's own port, which is known to be open on
      // loopback.
      JSONObject good = new JSONObject().put("host", "127.0.0.1").put("port", socksPort).put("username", "user")
          .put("password", "secret").put("targetHost", "127.0.0.1").put("targetPort", socksPort);
      assertTrue(web.call("NativeBridge", "testLocalProxy", good).getJSONObject("data").getBoolean("ok"));
      // Copied through toString so changing the password leaves good intact.
      JSONObject wrong = new JSONObject(good.toString()).put("password", "nope");
      assertFalse(web.call("NativeBridge", "testLocalProxy", wrong).getJSONObject("data").getBoolean("ok"));

      int local = web.call("NativeBridge", "setLocalProxy", good).getJSONObject("data").getInt("port");
      try (Socket client = new Socket("127.0.0.1", local)) {
        client.setSoTimeout(5_000);
        OutputStream out = client.getOutputStream();
        out.write(("CONNECT 127.0.0.1:" + target.getLocalPort() + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        assertEquals("HTTP/1.1 200 Connection established", in.readLine());
        // The blank line ends the reply headers; from here the socket carries raw bytes to the
        // target.
        assertEquals("", in.readLine());
        out.write("ping".getBytes(StandardCharsets.UTF_8));
        assertEquals("pong", in.readLine());
      }
      // The local proxy answers only CONNECT, needs a host with a port, and reports 502 when the
      // target refuses.
      assertEquals("HTTP/1.1 405 Method Not Allowed", exchange(local, "GET / HTTP/1.1\r\n\r\n"));
      assertEquals("HTTP/1.1 400 Bad Request", exchange(local, "CONNECT example.org HTTP/1.1\r\n\r\n"));
      assertEquals("HTTP/1.1 502 Bad Gateway", exchange(local, "CONNECT 127.0.0.1:" + freePort() + " HTTP/1.1\r\n\r\n"));

      web.call("NativeBridge", "clearLocalProxy");
      // The socket closes for good once its accept thread, signalled by close(), leaves accept().
      long deadline = System.currentTimeMillis() + 5_000;
      // Retries every 20 ms for up to 5 s until a connect is refused.
      while (true) {
        try (Socket refused = new Socket()) {
          refused.connect(new InetSocketAddress("127.0.0.1", local), 1_000);
        } catch (ConnectException closed) {
          break;
        }
        if (System.currentTimeMillis() > deadline) throw new AssertionError("The local proxy still listens");
        Thread.sleep(20);
      }
    } finally {
      // Runs even on failure; closing target makes the pong thread's accept throw and end.
      socks.destroy();
      target.close();
    }
  }
}
