package ru.norreno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ServiceController<NearbyForegroundService>> services = new ArrayList<>();

  @After
  public void stopServices() {
    for (ServiceController<NearbyForegroundService> service : services) service.destroy();
  }

  /**
   * Waits for the first chatNearby event of the given type and returns its data; the lambda
   * returns null while no such event exists, so the wait goes on.
   */
  private static JSONObject nearbyEvent(String type) throws Exception {
    return WebLayer.await(() -> {
      try {
        for (JSONObject event : WebLayer.events("chatNearby")) {
          if (type.equals(event.getString("type"))) return event.getJSONObject("data");
        }
        return null;
      } catch (Exception unreadable) {
        throw new IllegalStateException(unreadable);
      }
    });
  }

  /** The platform reports a group that one end formed or joined; the service reads its connection info. */
  private void groupFormed(NearbyForegroundService service, boolean owner) {
    WifiP2pInfo info = new WifiP2pInfo();
    info.groupFormed = true;
    info.isGroupOwner = owner;
    // With loopback as the group owner address, both services in the test process connect to each
    // other locally.
    info.groupOwnerAddress = InetAddress.getLoopbackAddress();
    shadowOf(app.getSystemService(WifiP2pManager.class)).setConnectionInfo(service.wifiP2pChannel, info);
    // A CONNECTED connection-changed broadcast makes each service read the connection info set
    // above.
    app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED)));
    WebLayer.idle();
  }

  /** The receiving end started from the web layer owns the group, and a sending end joins it. */
  private NearbyForegroundService[] connectedPair(WebLayer web) throws Exception {
    // Without this permission nothing is asked of Wi-Fi Direct.
    shadowOf(app).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
    web.call("NativeBridge", "startNearby");
    Intent start = shadowOf(app).getNextStartedService();
    ServiceController<NearbyForegroundService> receiver = Robolectric.buildService(NearbyForegroundService.class, start).create().startCommand(0, 1);
    services.add(receiver);
    // The sending end is only created, never started from the web layer.
    ServiceController<NearbyForegroundService> sender = Robolectric.buildService(NearbyForegroundService.class).create();
    services.add(sender);
    groupFormed(receiver.get(), true);
    groupFormed(sender.get(), false);
    // Each end must hold exactly one connection before a transfer is tried.
    WebLayer.await(() -> receiver.get().connections.size() == 1 && sender.get().connections.size() == 1 ? true : null);
    return new NearbyForegroundService[] {receiver.get(), sender.get()};
  }

  @Test
  public void fileSentFromTheWebLayerArrivesAtTheOtherEnd() throws Exception {
    WebLayer web = WebLayer.start();
    NearbyForegroundService[] pair = connectedPair(web);
    File file = new File(app.getCacheDir(), "photo.bin");
    // A repeating byte pattern lets the byte-for-byte check catch reordered or dropped data.
    byte[] content = new byte[70_000];
    for (int i = 0; i < content.length; i++) content[i] = (byte) i;
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(content);
    }
    web.call("NativeBridge", "sendNearbyFile", new JSONObject().put("path", file.getAbsolutePath())
        .put("fileName", "a/b:c.bin").put("mime", "application/octet-stream").put("chatId", "5").put("transferId", "t1"));
    JSONObject received = nearbyEvent("file_received");
    // The received id is the given id plus the absolute hash of the source path: "t1-" +
    // |hashCode|.
    assertEquals("t1-" + Math.abs(file.getAbsolutePath().hashCode()), received.getString("transferId"));
    // Slashes and colons in the name become underscores.
    assertEquals("a_b_c.bin", received.getString("name"));
    assertEquals("5", received.getString("chatId"));
    assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(new File(received.getString("path")).toPath())));
    assertEquals(70_000, nearbyEvent("file_sent").getLong("size"));
    assertEquals(1, web.call("NativeBridge", "getNearbyStatus").getJSONObject("data").getInt("connections"));
  }

  @Test
  public void hostingFormsAGroupAndPeersConnectThroughWifiDirect() throws Exception {
    WebLayer web = WebLayer.start();
    // Without the permission nothing is asked of Wi-Fi Direct.
    web.call("NativeBridge", "startNearby");
    services.add(Robolectric.buildService(NearbyForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1));
    // Nothing listens for peers before a group forms.
    assertNull(services.get(0).get().serverSocket);
    web.call("NativeBridge", "discoverNearby");
    // Without the permission, discovery reports wifi_discovery_failed.
    assertNotNull(nearbyEvent("wifi_discovery_failed"));
    services.remove(0).destroy();

    shadowOf(app).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
    // host=true forms a group at once, announced as group_created.
    web.call("NativeBridge", "startNearby", new JSONObject().put("host", true));
    ServiceController<NearbyForegroundService> host =
        Robolectric.buildService(NearbyForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    services.add(host);
    assertNotNull(nearbyEvent("group_created"));
    web.call("NativeBridge", "connectNearby", new JSONObject().put("address", "02:00:00:00:00:01"));
    assertEquals("02:00:00:00:00:01", nearbyEvent("connect_started").getString("address"));

    groupFormed(host.get(), true);
    JSONObject connection = nearbyEvent("connection");
    assertTrue(connection.getBoolean("groupOwner"));
    web.call("NativeBridge", "stopNearby");
    assertEquals(NearbyForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void brokenTransfersAreReported() throws Exception {
    WebLayer web = WebLayer.start();
    NearbyForegroundService[] pair = connectedPair(web);
    NearbyForegroundService sender = pair[1];
    // A malformed transfer, with a blank name and a first chunk of index 1; the receiver must
    // report it as failed.
    sender.send(new JSONObject().put("type", "file_start").put("transferId", "t2").put("name", " "));
    sender.send(new JSONObject().put("type", "file_chunk").put("transferId", "t2").put("index", 1).put("data", "AAAA"));
    sender.send(new JSONObject().put("type", "file_end").put("transferId", "t2").put("size", 3));
    assertEquals("t2", nearbyEvent("file_receive_failed").getString("transferId"));
    // A file that cannot be opened never starts a transfer.
    web.call("NativeBridge", "sendNearbyFile", new JSONObject().put("path", "/missing/file"));
    assertEquals("/missing/file", nearbyEvent("file_send_failed").getString("path"));
  }

  @Test
  public void discoveredPeersMapTheirStatus() throws Exception {
    WebLayer.start();
    NearbyForegroundService service = Robolectric.buildService(NearbyForegroundService.class).create().get();
    ArrayList<WifiP2pDevice> devices = new ArrayList<>();
    // Status codes 0-4 are the platform's connected, invited, failed, available and unavailable; 5
    // is none of them and maps to unknown.
    for (int status = 0; status <= 5; status++) {
      WifiP2pDevice device = new WifiP2pDevice();
      // Addresses are padded with spaces; peer ids come back trimmed and prefixed with "wifi:".
      device.deviceAddress = " 02:00:00:00:00:0" + status + " ";
      device.deviceName = "Phone " + status;
      device.status = status;
      devices.add(device);
    }
    // WifiP2pDeviceList has no public constructor that takes a device list, so it is called by
    // reflection.
    WifiP2pDeviceList list = ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
        ReflectionHelpers.ClassParameter.from(ArrayList.class, devices));
    new WifiPeerListListener(service).onPeersAvailable(list);
    JSONObject event = nearbyEvent("peers");
    assertEquals(6, event.getInt("count"));
    JSONArray peers = event.getJSONArray("peers");
    List<String> statuses = new ArrayList<>();
    for (int i = 0; i < peers.length(); i++) {
      JSONObject peer = peers.getJSONObject(i);
      statuses.add(peer.getString("id") + "=" + peer.getString("status"));
    }
    assertTrue(statuses.toString(), statuses.contains("wifi:02:00:00:00:00:00=connected"));
    assertTrue(statuses.contains("wifi:02:00:00:00:00:01=invited"));
    assertTrue(statuses.contains("wifi:02:00:00:00:00:02=failed"));
    assertTrue(statuses.contains("wifi:02:00:00:00:00:03=available"));
    assertTrue(statuses.contains("wifi:02:00:00:00:00:04=unavailable"));
    assertTrue(statuses.contains("wifi:02:00:00:00:00:05=unknown"));
  }
}
