package ru.norreno.chat;

import org.json.JSONException;
import org.json.JSONObject;

/** One nearby device as last reported by discovery. */
public final class PeerInfo {
  public final String id;
  public final String name;
  public final String address;
  public final String transport;
  /**
   * Status and lastSeen change after construction, so each toJson call reflects the latest report.
   */
  public String status = "unknown";
  public long lastSeen;

  public PeerInfo(String id, String name, String address, String transport) {
    this.id = id;
    this.name = name;
    this.address = address;
    this.transport = transport;
  }

  /**
   * A null field is left out, because org.json drops a key put with null.
   */
  public JSONObject toJson() throws JSONException {
    return new JSONObject().put("id", id).put("name", name).put("address", address)
        .put("transport", transport).put("status", status).put("lastSeen", lastSeen);
  }
}
