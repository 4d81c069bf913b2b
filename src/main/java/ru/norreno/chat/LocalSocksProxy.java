/*
 * Exposes a local SOCKS5 endpoint that asks clients for no authentication and tunnels each
 * connection through an upstream SOCKS5 proxy. start binds the server socket and launches a daemon
 * accept thread that hands each client to a cached thread pool. handleClient reads the client's
 * greeting and CONNECT request, opens an upstream socket, lets connectUpstream do the upstream
 * handshake, then relays bytes both ways with two pipe threads. The running flag and serverSocket
 * are shared by start, stop and the accept thread; stop clears the flag and closes the socket,
 * which ends the accept loop. The HTTP helpers at the end are standalone static utilities.
 */
package ru.norreno.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Поднимает локальный сервер на случайном порту интерфейса loopback и
 * пересылает каждое входящее соединение через вышестоящий SOCKS5-прокси
 * (с аутентификацией по логину и паролю, если она задана).
 */
public final class LocalSocksProxy {

    public final String upstreamHost;
    public final int upstreamPort;
    public final String username;
    public final String password;

    /**
     * Volatile because start and stop write it on the caller's thread while the accept thread
     * reads it as its loop condition.
     */
    public volatile boolean running;
    public ServerSocket serverSocket;
    public Thread acceptThread;
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public LocalSocksProxy(String upstreamHost, int upstreamPort, String username, String password) {
        this.upstreamHost = upstreamHost;
        this.upstreamPort = upstreamPort;
        // Null credentials become empty strings so connectUpstream can test isEmpty without a null
        // check; an empty username means only the no-authentication method is offered upstream.
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    /** @return порт локального сервера. */
    public final int start() throws IOException {
        // пустое имя хоста даёт адрес loopback-интерфейса
        serverSocket = new ServerSocket(0, 64, InetAddress.getByName(""));
        // Set before the accept thread starts so its loop condition is already true on the first
        // check.
        running = true;
        int port = serverSocket.getLocalPort();
        acceptThread = new Thread(() -> {
            while (running) {
                try {
                    // accept blocks until a client arrives; closing serverSocket in stop makes it
                    // throw, and the loop then exits because running is already false.
                    Socket client = serverSocket.accept();
                    // Each client runs on a pool thread so a slow handshake does not hold up
                    // further accepts.
                    executor.execute(() -> handleClient(client));
                } catch (IOException e) {
                    // ошибка accept — продолжаем, пока сервер не остановлен
                }
            }
        }, "local-proxy-accept");
        // Daemon so the accept thread alone does not keep the JVM alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return port;
    }

    public final void stop() {
        // Cleared before closing so the accept loop, woken by the exception from the closed
        // socket, sees false and stops instead of calling accept again.
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        // shutdownNow interrupts pool threads; a handler waiting in join gets InterruptedException
        // and closes both sockets, which in turn ends its pipe threads.
        executor.shutdownNow();
    }

    private void handleClient(Socket client) {
        Socket upstream = null;
        try {
            InputStream clientIn = client.getInputStream();
            OutputStream clientOut = client.getOutputStream();

            // SOCKS5 greeting от клиента
            int ver = clientIn.read();
            // Anything other than SOCKS version 5 is rejected by closing without a reply.
            if (ver != 0x05) {
                closeQuietly(client);
                return;
            }
            int nMethods = clientIn.read();
            // The client's method list is read and discarded; the reply below always selects 0x00,
            // no authentication, whatever the client offered.
            readFully(clientIn, nMethods);

            // отвечаем: аутентификация не нужна
            clientOut.write(new byte[]{0x05, 0x00});
            clientOut.flush();

            // читаем CONNECT-запрос от клиента
            clientIn.read(); // version
            clientIn.read(); // command
            clientIn.read(); // reserved
            // Version, command and reserved bytes above are consumed unchecked, so every request
            // is treated as CONNECT; atyp decides how many address bytes follow: 4 for IPv4, a
            // length byte then that many name bytes for a domain, 16 for IPv6.
            int atyp = clientIn.read();
            String targetHost;
            int targetPort;
            if (atyp == 0x01) { // IPv4
                byte[] addr = readFully(clientIn, 4);
                // IP addresses are turned into text so connectUpstream can send every target the
                // same way, as a domain-name address.
                targetHost = InetAddress.getByAddress(addr).getHostAddress();
            } else if (atyp == 0x03) { // доменное имя
                int len = clientIn.read();
                byte[] name = readFully(clientIn, len);
                targetHost = new String(name, StandardCharsets.UTF_8);
            } else if (atyp == 0x04) { // IPv6
                byte[] addr = readFully(clientIn, 16);
                targetHost = InetAddress.getByAddress(addr).getHostAddress();
            } else {
                closeQuietly(client);
                return;
            }
            int pa = clientIn.read();
            int pb = clientIn.read();
            // The port is two bytes in network byte order; bytes 0x01 and 0xBB give (1 << 8) | 187
            // = 443.
            targetPort = ((pa & 0xff) << 8) | (pb & 0xff);

            // соединяемся с вышестоящим прокси
            upstream = new Socket(upstreamHost, upstreamPort);
            if (!connectUpstream(upstream, targetHost, targetPort)) {
                closeQuietly(client);
                closeQuietly(upstream);
                return;
            }

            // ответ клиенту — успех (BND.ADDR/PORT = 0)
            clientOut.write(new byte[]{0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
            clientOut.flush();

            // связываем потоки в обе стороны; pipe сам закрывает оба сокета
            // в своём finally
            final Socket finalClient = client;
            final Socket finalUpstream = upstream;
            Thread t1 = new Thread(() -> pipe(finalClient, finalUpstream), "proxy-pipe-a");
            Thread t2 = new Thread(() -> pipe(finalUpstream, finalClient), "proxy-pipe-b");
            t1.start();
            t2.start();
            // The pool thread stays occupied for the connection's lifetime; when either pipe ends
            // it closes both sockets, which also ends the other pipe.
            t1.join();
            t2.join();
        } catch (IOException | InterruptedException ignored) {
            closeQuietly(client);
            // upstream is still null when the failure came before it was opened.
            if (upstream != null) closeQuietly(upstream);
        }
    }

    /**
     * Выполняет SOCKS5-рукопожатие с вышестоящим прокси и запрашивает CONNECT
     * к указанному хосту по доменному имени.
     *
     * @return true, если прокси принял CONNECT.
     */
    public final boolean connectUpstream(Socket upstream, String targetHost, int targetPort) throws IOException {
        InputStream upIn = upstream.getInputStream();
        OutputStream upOut = upstream.getOutputStream();
        String user = this.username;

        // greeting к upstream
        upOut.write(!user.isEmpty() ? new byte[]{0x05, 0x02, 0x00, 0x02} : new byte[]{0x05, 0x01, 0x00});
        upOut.flush();
        byte[] up = readFully(upIn, 2);
        if (up[0] != 0x05) {
            return false;
        }
        int method = up[1] & 0xff;
        // 0xff means the proxy accepted none of the offered methods.
        if (method == 0xff) {
            return false;
        }
        if (method == 0x02) {
            Charset charset = StandardCharsets.UTF_8;
            byte[] u = user.getBytes(charset);
            byte[] p = password.getBytes(charset);
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            // Username/password message: version 0x01, a one-byte length and the username bytes,
            // then the same for the password; write(int) keeps only the low eight bits of each
            // length.
            auth.write(0x01);
            auth.write(u.length);
            auth.write(u, 0, u.length);
            auth.write(p.length);
            auth.write(p, 0, p.length);
            upOut.write(auth.toByteArray());
            upOut.flush();
            byte[] authResp = readFully(upIn, 2);
            // Only the status byte is checked; zero means the credentials were accepted.
            if (authResp[1] != 0x00) {
                return false;
            }
        } else if (method != 0x00) {
            return false;
        }

        // CONNECT к upstream с доменным именем
        byte[] host = targetHost.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream connect = new ByteArrayOutputStream();
        // Version 5, command CONNECT, reserved zero, ATYP domain, then length, name and big-endian
        // port; host "abc" on port 443 ends with 0x03, three name bytes, 0x01, 0xBB.
        connect.write(0x05);
        connect.write(0x01);
        connect.write(0x00);
        connect.write(0x03);
        connect.write(host.length);
        connect.write(host, 0, host.length);
        connect.write((targetPort >> 8) & 0xff);
        connect.write(targetPort & 0xff);
        upOut.write(connect.toByteArray());
        upOut.flush();

        // ответ upstream
        byte[] connectResp = readFully(upIn, 4);
        if (connectResp[1] != 0x00) {
            return false;
        }
        // пропускаем остаток BND.ADDR/PORT
        int atypResp = connectResp[3] & 0xff;
        int rest;
        // Bytes left after the header: 4+2 for IPv4, for a domain a length byte then that many
        // plus 2 (length 9 gives 11 more), 16+2 for IPv6; unknown types fail.
        if (atypResp == 0x01) rest = 4 + 2;
        else if (atypResp == 0x03) rest = (readFully(upIn, 1)[0] & 0xff) + 2;
        else if (atypResp == 0x04) rest = 16 + 2;
        else return false;
        readFully(upIn, rest);
        return true;
    }

    public static void pipe(Socket in, Socket out) {
        // Copies until end of stream or an error, flushing each chunk so interactive traffic is
        // not held back; the finally closes both sockets, so one direction ending also stops the
        // opposite pipe.
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream is = in.getInputStream();
            OutputStream os = out.getOutputStream();
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
                os.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        // Loops because one read may return fewer bytes than asked; an early end of stream becomes
        // an IOException rather than a short array.
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r == -1) throw new IOException("unexpected EOF");
            off += r;
        }
        return b;
    }

    public static void closeQuietly(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    // ---- вспомогательные функции для HTTP ----
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        // Carriage returns are dropped and a line feed ends the line; null is returned only at end
        // of stream with nothing read, so a last line with no terminator is still returned,
        // decoded one byte per char.
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b != '\r') buf.write(b);
        }
        if (b == -1 && buf.size() == 0) return null;
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public static void writeHttpStatus(Socket client, String status) {
        try {
            // The status line is followed directly by an empty line, so the response has no
            // headers or body.
            String resp = "HTTP/1.1 " + status + "\r\n\r\n";
            client.getOutputStream().write(resp.getBytes(StandardCharsets.ISO_8859_1));
            client.getOutputStream().flush();
        } catch (IOException ignored) {
        }
    }
}
