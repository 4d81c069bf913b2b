/*
 * Runs a small HTTP CONNECT front end whose tunnels are carried through an upstream SOCKS5 server.
 * start opens the listening socket and a daemon accept thread, and each accepted client is handled
 * on the shared cached pool. There, handle reads the request, socks5Connect negotiates the
 * upstream tunnel, and two pipe calls copy bytes in opposite directions. stop closes the listener,
 * which ends the accept loop, and shuts the pool down. testSocks5 reuses socks5Connect on its own
 * socket to check settings without starting the server.
 */
package ru.norreno.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Поднимает локальный неаутентифицированный HTTP CONNECT-прокси на loopback, который
 * перенаправляет все CONNECT-туннели через удалённый SOCKS5-прокси
 * (с username/password).
 *
 * Принимаем CONNECT, шлём "200 Connection established", релеим
 * байты между принятым сокетом и туннелированным upstream-сокетом.
 */
public class LocalProxyServer {
    /**
     * Credentials are normalised to empty strings; an empty username selects the no-authentication
     * greeting in socks5Connect.
     */
    private final String upstreamHost;
    private final int upstreamPort;
    private final String username;
    private final String password;

    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * volatile because stop writes it from another thread while acceptLoop reads it.
     */
    private volatile boolean running;
    /**
     * A cached pool grows on demand; each open tunnel occupies two threads, one running handle and
     * one running the reverse pipe.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public LocalProxyServer(String upstreamHost, int upstreamPort, String username, String password) {
        this.upstreamHost = upstreamHost;
        this.upstreamPort = upstreamPort;
        this.username = username != null ? username : "";
        this.password = password != null ? password : "";
    }

    /** Слушаем на loopback на эфемерном порту, возвращаем его номер. */
    public int start() throws IOException {
        // Port 0 asks the system for any free port, read back below; up to 64 pending connections
        // are queued.
        serverSocket = new ServerSocket(0, 64, InetAddress.getByName(""));
        // Set before the accept thread starts, so the loop does not exit at once.
        running = true;
        int port = serverSocket.getLocalPort();
        acceptThread = new Thread(this::acceptLoop, "local-proxy-accept");
        // Daemon, so a server that is never stopped does not keep the JVM alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return port;
    }

    /**
     * Closing the socket is what unblocks accept. running is cleared first so the resulting
     * exception is read as shutdown. Open tunnels keep their sockets; shutdownNow interrupts pool
     * threads and rejects new tasks.
     */
    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (running) {
            Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                // An accept error while still running is skipped and accepting resumes; after stop
                // it is the expected close.
                if (!running) return;
                continue;
            }
            pool.execute(() -> handle(client));
        }
    }

    /**
     * Serves one client from start to end: it parses the request, rejects it with a status line,
     * or opens the tunnel and relays until a side closes. Every exit path closes the sockets it
     * opened.
     */
    private void handle(Socket client) {
        Socket upstream = null;
        try {
            // Disables Nagle's algorithm so small interactive writes through the tunnel are not
            // delayed.
            client.setTcpNoDelay(true);
            InputStream cin = client.getInputStream();

            // Читаем и парсим минимальный HTTP request line + хедеры.
            String requestLine = readLine(cin);
            if (requestLine == null) {
                close(client);
                return;
            }
            // Headers are read and discarded up to the blank line, so the next bytes belong to the
            // tunnel; EOF also ends the loop.
            String hLine;
            do {
                hLine = readLine(cin);
            } while (hLine != null && !hLine.isEmpty());

            // Example: "CONNECT example.com:443 HTTP/1.1" gives CONNECT, example.com:443 and
            // HTTP/1.1. Only the first two parts are used, and the method match ignores case.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !"CONNECT".equalsIgnoreCase(parts[0])) {
                writeStatus(client, "405 Method Not Allowed");
                close(client);
                return;
            }
            String target = parts[1];
            // lastIndexOf keeps IPv6 literals intact: "[::1]:8443" splits into "[::1]" and 8443.
            // No colon, or a colon at index 0, means no host and gives 400.
            int colon = target.lastIndexOf(':');
            if (colon <= 0) {
                writeStatus(client, "400 Bad Request");
                close(client);
                return;
            }
            String host = target.substring(0, colon);
            // A non-numeric port throws NumberFormatException, which the outer catch turns into a
            // close without any status line.
            int port = Integer.parseInt(target.substring(colon + 1).trim());
            // IPv6-литерал в CONNECT приходит в квадратных скобках — снимаем их.
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }

            // Коннектимся к upstream SOCKS5-прокси, доходим до состояния релея, пишем "200"
            // обратно клиенту, затем релеим байты.
            upstream = new Socket();
            try {
                // 15 s bounds both the TCP connect and each read during the SOCKS handshake.
                upstream.connect(new InetSocketAddress(upstreamHost, upstreamPort), 15000);
                upstream.setTcpNoDelay(true);
                upstream.setSoTimeout(15000);
                if (!socks5Connect(upstream, host, port)) {
                    writeStatus(client, "502 Bad Gateway");
                    close(upstream);
                    close(client);
                    return;
                }
                // Timeout removed so an idle tunnel is not cut while relaying.
                upstream.setSoTimeout(0);
            } catch (Exception e) {
                close(upstream);
                close(client);
                return;
            }

            // Отдаём ответ на CONNECT, затем форвардим сырые байты в обе стороны.
            OutputStream cout = client.getOutputStream();
            // Sent only after the SOCKS reply has been fully consumed, so the client's first
            // tunnel bytes follow the completed handshake.
            cout.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            cout.flush();

            final Socket fUp = upstream;
            final Socket fCli = client;
            // Client-to-upstream runs on a pool thread and upstream-to-client on this one, so this
            // handler stays busy until the tunnel ends.
            pool.execute(() -> pipe(fCli, fUp));
            pipe(fUp, fCli);
            // pipe по завершении закрывает оба сокета, так что встречный поток тоже выходит из read.
            return;
        } catch (Exception ignored) {
            // best-effort: при любой ошибке просто закрываем соединения
        }
        // Reached only after an exception; close tolerates the null upstream left by an early
        // failure.
        close(upstream);
        close(client);
    }

    /**
     * Performs the client side of a SOCKS5 handshake on a connected socket: method selection,
     * optional username/password sub-negotiation, then a CONNECT by domain name. Returns true only
     * when the server reports success and its bound address has been read off the stream, leaving
     * the socket at tunnel data. Protocol refusals return false, while I/O errors and EOF
     * propagate.
     */
    private boolean socks5Connect(Socket upstream, String host, int port) throws IOException {
        InputStream up = upstream.getInputStream();
        OutputStream uo = upstream.getOutputStream();

        boolean wantAuth = !username.isEmpty();
        // With a username, the greeting offers both no-auth and username/password, so the server
        // may still choose no-auth.
        byte[] greet = wantAuth
                ? new byte[]{0x05, 0x02, 0x00, 0x02}
                : new byte[]{0x05, 0x01, 0x00};
        uo.write(greet);
        uo.flush();

        byte[] sel = readExact(up, 2);
        if (sel[0] != 0x05) return false;
        int method = sel[1] & 0xff;
        if (method == 0xff) return false; // «нет приемлемых методов»

        // Username/password sub-negotiation: version 1, then each field preceded by a one-byte
        // length.
        if (method == 0x02) {
            byte[] uBytes = username.getBytes(StandardCharsets.UTF_8);
            byte[] pBytes = password.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(0x01);
            auth.write(uBytes.length);
            auth.write(uBytes, 0, uBytes.length);
            auth.write(pBytes.length);
            auth.write(pBytes, 0, pBytes.length);
            uo.write(auth.toByteArray());
            uo.flush();
            byte[] ar = readExact(up, 2);
            // Only the status byte is checked; zero means accepted.
            if (ar[1] != 0x00) return false;
        } else if (method != 0x00) {
            return false;
        }

        // The target is always sent as a domain name (address type 3), even for IP literals,
        // leaving resolution to the proxy.
        byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(0x05);
        req.write(0x01);
        req.write(0x00);
        req.write(0x03);
        req.write(hostBytes.length);
        req.write(hostBytes, 0, hostBytes.length);
        // Port in network byte order: 443 is sent as 0x01 0xBB.
        req.write((port >> 8) & 0xff);
        req.write(port & 0xff);
        uo.write(req.toByteArray());
        uo.flush();

        // Reply header is version, status, reserved and address type; status 0 means success.
        byte[] header = readExact(up, 4);
        if (header[1] != 0x00) return false;
        int atyp = header[3] & 0xff;
        int restLen;
        // The bound address that follows is skipped by its type so no reply bytes leak into the
        // tunnel.
        if (atyp == 0x01) restLen = 4 + 2;       // IPv4
        else if (atyp == 0x03) restLen = (readExact(up, 1)[0] & 0xff) + 2; // domain
        else if (atyp == 0x04) restLen = 16 + 2; // IPv6
        else return false;
        readExact(up, restLen);
        return true;
    }

    /**
     * Одноразовая проверка конфигурации прокси.
     *
     * <p>Делаем новый TCP-коннект к SOCKS5-прокси, выполняем socks5Connect и
     * закрываем сокет. Возвращает true, если аутентификация прошла и прокси
     * подключился к target. Любая ошибка даёт false.
     *
     * <p>Вызов блокирующий: таймауты коннекта и чтения по 8 с.
     */
    public static boolean testSocks5(
            String host, int port,
            String username, String password,
            String targetHost, int targetPort
    ) {
        // The instance exists only to call socks5Connect with these credentials; its listener is
        // never started.
        LocalProxyServer probe = new LocalProxyServer(host, port, username, password);
        Socket sock = null;
        try {
            sock = new Socket();
            sock.connect(new InetSocketAddress(host, port), 8000);
            sock.setSoTimeout(8000);
            sock.setTcpNoDelay(true);
            // True reflects both authentication and the proxy's success reply to the CONNECT for
            // the target.
            return probe.socks5Connect(sock, targetHost, targetPort);
        } catch (Exception e) {
            return false;
        } finally {
            close(sock);
        }
    }

    /**
     * Reads bytes up to LF, drops every CR, and maps each byte to one char with ISO-8859-1.
     * Returns null only when EOF comes before any byte; a final line without LF is still returned,
     * and an empty string marks the end of the headers.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b == '\r') continue;
            buf.write(b);
        }
        if (b == -1 && buf.size() == 0) return null;
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Loops because one read may return fewer bytes than asked; EOF before n bytes throws, which
     * callers treat as failure.
     */
    private static byte[] readExact(InputStream in, int n) throws IOException {
        byte[] out = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(out, off, n - off);
            if (r == -1) throw new IOException("unexpected EOF");
            off += r;
        }
        return out;
    }

    /**
     * Copies until EOF or an I/O error, flushing after each chunk so tunnel traffic is forwarded
     * at once; both sockets are closed in the finally whatever the exit reason.
     */
    private void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int r;
            while ((r = in.read(buf)) != -1) {
                out.write(buf, 0, r);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    /**
     * Accepts null and ignores errors, so callers can close sockets that were never opened or are
     * already closed.
     */
    private static void close(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Sends a bare status line with no headers or body; write errors are ignored because callers
     * close the socket right after.
     */
    private static void writeStatus(Socket s, String status) {
        try {
            s.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
        } catch (IOException ignored) {
        }
    }
}
