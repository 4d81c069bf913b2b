package ru.norreno.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service for nearby transfers over Wi-Fi Direct: discovers peers, forms or joins a
 * group, and exchanges one JSON packet a line over TCP port 37373 with every connected peer,
 * including files sent as file_start, file_chunk and file_end. Everything it learns goes to the
 * web layer as chatNearby window events.
 */
public class NearbyForegroundService extends Service {
    public static final int PORT = 37373;
    private static final int NOTIFICATION_ID = 9015;
    public static final ParcelUuid SERVICE_UUID = ParcelUuid.fromString("6f1f3b1e-3c52-4d4b-9a57-2f6c1d0e8a41");

    /**
     * Set in onCreate and cleared only by the same service in onDestroy, so it is non-null only
     * while a service is alive.
     */
    public static volatile NearbyForegroundService instance;

    /**
     * A cached pool, because the accept loop, every read loop and every file send each block a
     * thread of their own.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final ConcurrentHashMap<String, PeerInfo> peers = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<SocketConnection> connections = new CopyOnWriteArrayList<>();
    /**
     * Cleared by connectTo once its connect attempt ends, whatever the outcome.
     */
    public final AtomicBoolean connecting = new AtomicBoolean();
    /** Files being received, by transfer id. */
    public final Map<String, IncomingFile> incoming = new ConcurrentHashMap<>();
    public WifiP2pManager wifiP2pManager;
    public WifiP2pManager.Channel wifiP2pChannel;
    /**
     * Volatile because the receiver writes these on the main thread while buildStatus reads them
     * on executor threads.
     */
    public volatile boolean wifiDirectEnabled;
    public volatile boolean discovering;
    public volatile boolean groupFormed;
    public volatile boolean groupOwner;
    public volatile InetAddress groupOwnerAddress;
    public ServerSocket serverSocket;

    /** One file arriving from a peer. */
    public static final class IncomingFile {
        /**
         * Opening the stream at construction truncates any existing file at that path. size counts
         * decoded bytes written, and nextIndex is the chunk index expected next.
         */
        public final JSONObject start;
        public final File file;
        public final FileOutputStream out;
        public int nextIndex;
        public long size;

        IncomingFile(JSONObject start, File file) throws IOException {
            this.start = start;
            this.file = file;
            this.out = new FileOutputStream(file);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only when it is missing, so an existing channel is left as it is.
        if (manager != null && NotificationChannels.getNearbyQuietChannel(manager) == null) {
            NotificationChannel channel = NotificationChannels.createNearbyChannel();
            NotificationChannels.setNearbyDescription(channel);
            NotificationChannels.hideBadge(channel);
            manager.createNotificationChannel(channel);
        }
        wifiP2pManager = getSystemService(WifiP2pManager.class);
        if (wifiP2pManager != null) {
            // Channel callbacks arrive on the main looper.
            wifiP2pChannel = wifiP2pManager.initialize(this, Looper.getMainLooper(), new WifiChannelListener(this));
        }
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Not exported: other apps cannot send these actions to the receiver, while the system
        // broadcasts still arrive.
        ContextCompat.registerReceiver(this, wifiReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android. FLAG_UPDATE_CURRENT
        // refreshes an existing intent with the same request code.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "chat_nearby_quiet_v2")
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle("В.Чат — прямая связь")
            .setContentText("Поиск устройств рядом и передача файлов")
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .build();
        try {
            // A service started in the foreground must call startForeground promptly. When that is
            // refused, the service reports the error and stops instead of running without its
            // notification.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } catch (RuntimeException error) {
            reportError("foreground_denied", error);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The hosting side forms a group that the others join.
        if (intent != null && intent.getBooleanExtra("host", false)) startGroup();
        dispatchEvent("state", buildStatus());
        // Not sticky: once the system kills the service it is not restarted, and the web layer has
        // to start it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        try {
            // Unregistering a receiver that is not registered throws, which is ignored here.
            unregisterReceiver(wifiReceiver);
        } catch (RuntimeException ignored) {
        }
        if (wifiP2pManager != null && wifiP2pChannel != null) {
            try {
                wifiP2pManager.stopPeerDiscovery(wifiP2pChannel, null);
                // Discovery is stopped and the group left so the device does not stay in a group
                // after the service ends.
                wifiP2pManager.removeGroup(wifiP2pChannel, null);
            } catch (RuntimeException ignored) {
            }
        }
        try {
            // Closing the server socket makes the blocked accept throw, which ends the accept
            // loop.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        for (SocketConnection connection : connections) {
            try {
                // Closing each socket makes its read loop fail and run its own cleanup.
                connection.socket.close();
            } catch (IOException ignored) {
            }
        }
        connections.clear();
        executor.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // instance is already null, so the status in any later event reports running false.
        dispatchEvent("stopped", new JSONObject());
        super.onDestroy();
    }

    public final boolean hasPermissions() {
        // Android 13 and later use the nearby Wi-Fi permission. Earlier versions need fine
        // location for Wi-Fi Direct.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final void discoverPeers() {
        if (wifiP2pManager == null || wifiP2pChannel == null || !hasPermissions()) {
            emitEvent("wifi_discovery_failed");
            return;
        }
        wifiP2pManager.discoverPeers(wifiP2pChannel, new NearbyActionCallback(this, 0));
    }

    public final void connectPeer(String address) {
        if (wifiP2pManager == null || wifiP2pChannel == null || !hasPermissions()) {
            // Uses WifiP2pManager.ERROR as the reason, the same form a failed framework connect
            // reports.
            emitReasonEvent(this, "connect_failed", WifiP2pManager.ERROR);
            return;
        }
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        wifiP2pManager.connect(wifiP2pChannel, config, new ConnectListener(this, address));
    }

    /** Leaves any old group first (kind 1), then creates a new one (kind 2). */
    public final void startGroup() {
        if (wifiP2pManager == null || wifiP2pChannel == null || !hasPermissions()) return;
        wifiP2pManager.removeGroup(wifiP2pChannel, new NearbyActionCallback(this, 1));
    }

    public static void createWifiGroup(NearbyForegroundService service) {
        if (service.wifiP2pManager == null || service.wifiP2pChannel == null || !service.hasPermissions()) return;
        service.wifiP2pManager.createGroup(service.wifiP2pChannel, new NearbyActionCallback(service, 2));
    }

    /** Listens on port 37373 once; every accepted peer becomes a connection. */
    public final synchronized void startServer() {
        // A second call while the socket is open does nothing. After a close, a new socket is
        // bound.
        if (serverSocket != null && !serverSocket.isClosed()) return;
        try {
            ServerSocket server = new ServerSocket();
            // Reusing the address lets a rebind succeed while an earlier socket on this port is
            // still closing.
            server.setReuseAddress(true);
            // Binds on all interfaces, so peers reach it at whatever address the group gives this
            // device.
            server.bind(new InetSocketAddress(PORT));
            serverSocket = server;
            executor.execute(() -> {
                while (!server.isClosed()) {
                    try {
                        // When the server socket closes, accept throws, which ends the loop
                        // without a report.
                        registerSocket(server.accept());
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
        } catch (IOException error) {
            reportError("socket_server_failed", error);
        }
    }

    public final void registerSocket(Socket socket) throws IOException {
        SocketConnection connection = new SocketConnection(socket);
        // The connection is added before its read loop starts, so the status event just after
        // counts it.
        connections.add(connection);
        executor.execute(() -> readLoop(connection));
        dispatchEvent("socket_connected", buildStatus());
    }

    /** Opens the one outgoing connection to the group owner; connecting is cleared when done. */
    public final void connectTo(InetAddress targetAddress) {
        // connecting is cleared in finally whether the connect succeeds or fails.
        try {
            Socket outgoing = new Socket();
            // Connects to port 37373 on the peer, waiting at most 7 seconds.
            outgoing.connect(new InetSocketAddress(targetAddress, PORT), 7000);
            registerSocket(outgoing);
            return;
        } catch (Exception e) {
            NearbyForegroundService.reportError("socket_connect_failed", e);
            return;
        } finally {
            connecting.set(false);
        }
    }

    /** Reads one JSON packet a line from a connection until the peer closes it. */
    public final void readLoop(SocketConnection connection) {
        try {
            while (true) {
                // readLine returning null means the peer closed the stream, which ends the
                // loop normally.
                String packet = connection.reader.readLine();
                if (packet == null) {
                    return;
                }
                handlePacket(packet, connection);
            }
        } catch (Exception e) {
            NearbyForegroundService.reportError("socket_read_failed", e);
            return;
        } finally {
            // Cleanup runs on every exit. The connection is removed before buildStatus, so
            // the disconnect event no longer counts it.
            connections.remove(connection);
            try {
                connection.socket.close();
            } catch (Exception e) {
                // failures while closing are ignored
            }
            NearbyForegroundService.dispatchEvent("socket_disconnected", buildStatus());
        }
    }

    /** Follows Wi-Fi Direct state, peers and connection changes. */
    public final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                try {
                    // Peers are requested only when the manager, channel and permissions are
                    // all present.
                    if (wifiP2pManager != null && wifiP2pChannel != null && hasPermissions()) {
                        wifiP2pManager.requestPeers(wifiP2pChannel, new WifiPeerListListener(NearbyForegroundService.this));
                    }
                } catch (Exception issue) {
                    // Failures are reported rather than thrown so one bad broadcast cannot
                    // crash the receiver.
                    NearbyForegroundService.reportError("wifi_peers_failed", issue);
                }

                return;
            } else {
                disconnected:
                {
                    boolean enabled;
                    if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                        // Wi-Fi Direct counts as enabled only when the state extra says so; a
                        // missing extra gives -1, so disabled.
                        enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
                        wifiDirectEnabled = enabled;
                        if (enabled) {
                            // Peer discovery starts only on enable, and the status event is
                            // sent either way.
                            discoverPeers();
                        }

                        NearbyForegroundService.dispatchEvent("state", buildStatus());
                        return;
                    } else {
                        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                            // A missing or unconnected network info goes to the teardown below
                            // instead of returning.
                            if (networkInfo == null || !networkInfo.isConnected()) {
                                break disconnected;
                            }

                            try {
                                if (wifiP2pManager != null && wifiP2pChannel != null && hasPermissions()) {
                                    wifiP2pManager.requestConnectionInfo(wifiP2pChannel, new NearbyConnectionListener(NearbyForegroundService.this));
                                }

                                return;
                            } catch (Exception issue) {
                                NearbyForegroundService.reportError("wifi_connection_info_failed", issue);
                                return;
                            }
                        }

                        // Actions that match none of the cases are ignored.
                        return;
                    }
                }

                // Group state is cleared before sockets close, so the status sent afterwards
                // shows no group.
                groupFormed = false;
                groupOwner = false;
                groupOwnerAddress = null;
                // Copy-on-write iteration works on a snapshot, so the list can be cleared
                // after the loop.
                Iterator<SocketConnection> connectionIterator = connections.iterator();

                while (connectionIterator.hasNext()) {
                    SocketConnection connection = connectionIterator.next();

                    try {
                        // A failure on one socket is ignored so the rest still get closed.
                        connection.socket.close();
                    } catch (Exception ignored) {
                    }
                }

                // The list is emptied only after every socket has been tried.
                connections.clear();
                NearbyForegroundService.dispatchEvent("state", buildStatus());
                return;
            }
        }
    };

    /** Streams one file to the connected peers as file_start, file_chunk and file_end packets. */
    public final void sendFileNow(String path, String fileName, String mimeType, String chatId, String requestedId) {
        InputStream stream = null;
        try {
            stream = openFile(path);
            // A file that cannot be opened gets its own failure event carrying the path,
            // and no file_start is ever sent.
            if (stream == null) {
                JSONObject failure = new JSONObject();
                try {
                    failure.put("path", path);
                } catch (Exception e) {
                }
                NearbyForegroundService.emitEvent("file_send_failed", failure);
                return;
            }
            // Transfer id: the requested id (or a time-based one) plus a hash of the path
            String transferId = NearbyForegroundService.orDefault(requestedId, "file-" + System.currentTimeMillis()) + "-"
                    + Math.abs(path.hashCode());
            JSONObject start = new JSONObject();
            start.put("type", "file_start");
            start.put("transferId", transferId);
            start.put("chatId", NearbyForegroundService.orDefault(chatId, ""));
            // Falls back from fileName to the path's file name to "nearby-file", then
            // replaces characters not allowed in file names with underscores.
            String name = NearbyForegroundService.orDefault(NearbyForegroundService.orDefault(fileName,
                    NearbyForegroundService.fileNameOf(path)), "nearby-file").replaceAll("[\\\\/:*?\"<>|]", "_")
                    .trim();
            // Trimming can leave an empty name, so the fallback is applied a second time.
            start.put("name", !name.isEmpty() ? name : "nearby-file");
            start.put("mime", NearbyForegroundService.orDefault(mimeType, ""));
            start.put("sender", NearbyForegroundService.senderName());
            // file_start goes out before any data is read, so with no peer connected the send
            // fails here.
            send(start);

            // Stream the file as base64 chunks, reporting progress after each one
            byte[] buffer = new byte[32768];
            long sentBytes = 0L;
            int index = 0;
            int read;
            // An empty file sends no chunks: only file_start, then file_end with size 0.
            while ((read = stream.read(buffer)) != -1) {
                JSONObject chunk = new JSONObject();
                chunk.put("type", "file_chunk");
                chunk.put("transferId", transferId);
                chunk.put("index", index);
                // Only the first read bytes are encoded; anything after them in the buffer
                // is left over from the previous chunk.
                chunk.put("data", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
                send(chunk);
                sentBytes += read;
                JSONObject progress = new JSONObject();
                progress.put("transferId", transferId);
                progress.put("sentBytes", sentBytes);
                // Progress counts bytes written to the sockets, not bytes confirmed by the
                // receiver.
                NearbyForegroundService.emitEvent("file_send_progress", progress);
                // Chunk indexes start at 0 and rise by one, so the receiver can put chunks
                // in order.
                index++;
            }
            JSONObject end = new JSONObject();
            end.put("type", "file_end");
            end.put("transferId", transferId);
            end.put("size", sentBytes);
            send(end);
            // The file_end object is also reused as the payload of the file_sent event.
            NearbyForegroundService.emitEvent("file_sent", end);
        } catch (Exception e) {
            // Any failure after file_start, including a failed send, means no file_end is
            // sent and the receiver is left with a partial transfer.
            NearbyForegroundService.emitError("file_send_failed", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Handles one packet from a peer: the three file packets; any other is ignored. */
    public final void handlePacket(String packet, SocketConnection connection) throws JSONException, IOException {
        // A malformed packet throws, and readLoop then reports it and closes this whole
        // connection.
        JSONObject json = new JSONObject(packet);
        String type = json.optString("type");
        String transferId = json.optString("transferId");
        if ("file_start".equals(type)) {
            // A start with no id, or with an id already arriving, is ignored, so a repeated
            // file_start cannot reopen and truncate a file in progress.
            if (transferId.isEmpty() || incoming.containsKey(transferId)) return;
            File folder = new File(getCacheDir(), "nearby");
            // mkdirs returning false while the folder is still missing means it could not be
            // created.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No space for nearby files");
            // The same characters the sender replaces are replaced again, and an empty result
            // falls back to nearby-file.
            String name = orDefault(json.optString("name").replaceAll("[\\\\/:*?\"<>|]", "_").trim(), "nearby-file");
            // The transfer id hash keeps two files with the same name apart. Math.abs leaves
            // Integer.MIN_VALUE negative, so the prefix can start with a minus sign.
            File file = new File(folder, Math.abs(transferId.hashCode()) + "-" + name);
            incoming.put(transferId, new IncomingFile(json, file));
            emitEvent("file_receive_started", json);
        } else if ("file_chunk".equals(type)) {
            IncomingFile target = incoming.get(transferId);
            // Chunks out of order leave the transfer incomplete; it is dropped at file_end.
            if (target == null || json.optInt("index", -1) != target.nextIndex) return;
            // A chunk without data throws, which ends the read loop for the whole connection.
            byte[] data = Base64.decode(json.getString("data"), Base64.NO_WRAP);
            target.out.write(data);
            target.size += data.length;
            target.nextIndex++;
        } else if ("file_end".equals(type)) {
            // The transfer is removed before checking, so a second file_end for the same id is
            // ignored.
            IncomingFile target = incoming.remove(transferId);
            if (target == null) return;
            // The stream is closed before the size check, so the file is fully written whichever
            // way the check goes.
            target.out.close();
            // The byte count must equal the sender's size. A skipped chunk leaves it short and the
            // partial file is deleted; a missing size reads as -1 and never matches.
            if (target.size != json.optLong("size", -1)) {
                target.file.delete();
                emitEvent("file_receive_failed", new JSONObject().put("transferId", transferId));
                return;
            }
            emitEvent("file_received", new JSONObject()
                .put("transferId", transferId)
                .put("name", target.start.optString("name"))
                .put("mime", target.start.optString("mime"))
                .put("chatId", target.start.optString("chatId"))
                .put("sender", target.start.optString("sender"))
                .put("size", target.size)
                .put("path", target.file.getAbsolutePath()));
        }
    }

    /** Writes one packet line to every connected peer. */
    public final void send(JSONObject packet) throws IOException {
        // With no peer, sending throws, so sendFileNow reports file_send_failed rather than
        // sending to nobody.
        if (connections.isEmpty()) throw new IOException("No nearby connection");
        // A write failure on one connection stops the loop, so peers after it miss the packet.
        for (SocketConnection connection : connections) connection.send(packet.toString());
    }

    public final void sendFile(String path, String fileName, String mimeType, String chatId, String transferId) {
        executor.execute(() -> sendFileNow(path, fileName, mimeType, chatId, transferId));
    }

    /** A content URI or a file path; null when it cannot be opened. */
    public final InputStream openFile(String path) {
        try {
            // content and file URIs go through the content resolver; anything else is treated as a
            // plain path.
            return path.startsWith("content:") || path.startsWith("file:")
                ? getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path);
        } catch (Exception error) {
            // Any failure to open gives null, which sendFileNow reports as file_send_failed with
            // the path.
            return null;
        }
    }

    public final JSONObject buildStatus() {
        JSONObject status = new JSONObject();
        try {
            // running is true only while this service is the registered instance.
            status.put("running", instance == this)
                .put("wifiDirectEnabled", wifiDirectEnabled)
                .put("discovering", discovering)
                .put("groupFormed", groupFormed)
                .put("groupOwner", groupOwner)
                .put("groupOwnerAddress", groupOwnerAddress == null ? "" : groupOwnerAddress.getHostAddress())
                .put("connections", connections.size())
                .put("peers", peersToJson());
        } catch (JSONException ignored) {
        }
        return status;
    }

    public final JSONArray peersToJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (PeerInfo peer : peers.values()) list.put(peer.toJson());
        return list;
    }

    public static void dispatchEvent(String type, JSONObject data) {
        NativeBridgePlugin.dispatchNearbyEvent(type, data);
    }

    public static void emitEvent(String type) {
        dispatchEvent(type, new JSONObject());
    }

    public static void emitEvent(String type, JSONObject data) {
        dispatchEvent(type, data);
    }

    public static void emitReasonEvent(NearbyForegroundService service, String type, int reason) {
        JSONObject event = service.buildStatus();
        try {
            event.put("reason", reason);
        } catch (JSONException ignored) {
        }
        dispatchEvent(type, event);
    }

    public static void emitError(String type, Exception error) {
        JSONObject event = new JSONObject();
        try {
            // String.valueOf turns a null message into the text null.
            event.put("error", String.valueOf(error.getMessage()));
        } catch (JSONException ignored) {
        }
        dispatchEvent(type, event);
    }

    public static void reportError(String code, Exception error) {
        JSONObject event = new JSONObject();
        try {
            event.put("code", code).put("error", String.valueOf(error.getMessage()));
        } catch (JSONException ignored) {
        }
        dispatchEvent("error", event);
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static String orDefault(String value, String fallback) {
        // An empty string counts as missing, the same as null.
        return value == null || value.isEmpty() ? fallback : value;
    }

    public static String fileNameOf(String path) {
        String name = Uri.parse(path).getLastPathSegment();
        // The last segment of a content URI can still hold slashes once decoded, e.g.
        // primary:Download/a.txt, so only the part after the last slash is kept: a.txt.
        return name == null ? "" : name.substring(name.lastIndexOf('/') + 1);
    }

    public static String senderName() {
        // The device model serves as the sender name, trimmed and never null.
        return trimOrEmpty(Build.MODEL);
    }
}
