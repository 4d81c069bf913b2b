/*
 * Serves GET requests for the map API hosts by fetching them itself through HttpURLConnection,
 * sending a fixed Referer and a few copied request headers, then handing the response to WebView.
 * isYandexMapsUrl decides both which requests are taken over and which redirect targets may be
 * followed. Other requests, a fifth redirect and any failure fall back to the bridge's own
 * handling.
 */
package ru.norreno.chat;

import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class YandexMapsWebViewClient extends BridgeWebViewClient {
    public YandexMapsWebViewClient(Bridge bridge) {
        super(bridge);
    }

    public static boolean isYandexMapsUrl(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && (
                    "api-maps.yandex.ru".equalsIgnoreCase(host)
                        || "api-maps.yandex.com".equalsIgnoreCase(host)
                );
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
        WebView view,
        WebResourceRequest request
    ) {
        String url = request.getUrl().toString();
        if (!"GET".equals(request.getMethod()) || !isYandexMapsUrl(url)) {
            return super.shouldInterceptRequest(view, request);
        }
        HttpURLConnection connection = null;
        try {
            // Redirects are followed manually, at most four times and only to map hosts.
            for (int redirect = 0; redirect < 4; redirect++) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Referer", "https://messenger.example/");
                // Asks for an uncompressed body, since the stream and the server's headers are
                // passed to WebView unchanged.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Only Accept, Accept-Language, User-Agent and Origin are copied from the WebView
                // request; other headers are not sent.
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    String name = header.getKey();
                    if ("Accept".equalsIgnoreCase(name)
                        || "Accept-Language".equalsIgnoreCase(name)
                        || "User-Agent".equalsIgnoreCase(name)
                        || "Origin".equalsIgnoreCase(name)) {
                        connection.setRequestProperty(name, header.getValue());
                    }
                }

                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    url = location == null ? "" : new URL(new URL(url), location).toString();
                    connection.disconnect();
                    if (!isYandexMapsUrl(url)) {
                        break;
                    }
                    continue;
                }

                String contentType = connection.getContentType();
                // Without a Content-Type the mime type defaults to application/javascript and the
                // encoding stays UTF-8. For "text/javascript; charset=utf-8" the mime type is
                // text/javascript and the encoding is utf-8, with any quotes removed.
                String mime = contentType == null
                    ? "application/javascript"
                    : contentType.split(";", 2)[0].trim();
                String encoding = "UTF-8";
                if (contentType != null) {
                    for (String part : contentType.split(";")) {
                        String normalized = part.trim().toLowerCase(Locale.ROOT);
                        if (normalized.startsWith("charset=")) {
                            encoding = part.trim().substring("charset=".length()).replace("\"", "");
                        }
                    }
                }
                // Response headers are copied with multiple values joined by commas; the null key
                // that HttpURLConnection uses for the status line is skipped.
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> header
                    : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        headers.put(header.getKey(), TextUtils.join(", ", header.getValue()));
                    }
                }
                // Error statuses have their body on the error stream, which can be null.
                InputStream body = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
                if (body != null) {
                    // The body is wrapped together with the connection, which is not disconnected
                    // here while WebView may still read from it.
                    body = new ConnectionClosingInputStream(body, connection);
                }
                String reason = connection.getResponseMessage();
                // WebResourceResponse requires a non-empty reason phrase, so a placeholder is
                // used.
                if (reason == null || reason.isEmpty()) {
                    reason = "Response";
                }
                WebResourceResponse response = new WebResourceResponse(
                    mime,
                    encoding,
                    status,
                    reason,
                    headers,
                    body
                );
                // With no body there is nothing left to read, so the connection is closed at once.
                if (body == null) {
                    connection.disconnect();
                }
                return response;
            }
        } catch (Exception ignored) {
            // On failure the last connection is closed and the request falls back to the bridge.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return super.shouldInterceptRequest(view, request);
    }
}
