/*
 * Opens encrypted push envelopes with a per-install AES-256 key that is created once, stored
 * encrypted through PayloadCodec and reused. Each envelope for this transport is AES-GCM decrypted
 * and its flat JSON object copied into a string map. The map is kept only for a known recipient
 * whose pushExpiresAt time has not passed. Envelopes of any other transport are returned
 * unchanged.
 */
package ru.norreno.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public abstract class PushEnvelopeCrypto {
  public static Map<String,String> decryptEnvelope(Context context, Map<String,String> input) throws Exception {
    if (!PushRegistry.TRANSPORT_ID.equals(input.get("transport"))) return input;
    byte[] key = Base64.decode(getOrCreatePushKey(context), Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
    String ciphertext = input.get("ciphertext"), nonce = input.get("nonce");
    // A 16-character unpadded base64url nonce decodes to 12 bytes. Ciphertext strings longer than
    // 5000 characters are refused before any decryption.
    if (ciphertext == null || ciphertext.length() > 5000 || nonce == null || nonce.length() != 16) throw new IllegalArgumentException("Invalid push envelope");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.decode(nonce, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING)));
    // The transport id is bound as associated data, so doFinal throws if the tag or that id does
    // not match.
    cipher.updateAAD(PushRegistry.TRANSPORT_ID.getBytes(StandardCharsets.UTF_8));
    byte[] bytes = cipher.doFinal(Base64.decode(ciphertext, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING));
    JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8)); Map<String,String> opened = new HashMap<>();
    for (Iterator<String> it = json.keys(); it.hasNext();) { String k = it.next(); opened.put(k, json.getString(k)); }
    // Drop envelopes for unknown recipients or past their expiry.
    if (!PushRegistry.hasAccount(context, opened.get("recipientUserId")) || Long.parseLong(opened.get("pushExpiresAt")) <= System.currentTimeMillis()) return null;
    return opened;
  }

  /**
   * Synchronized so that concurrent first calls cannot each create and store a different key. A
   * new key is 32 random bytes, returned as unpadded base64url.
   */
  public static synchronized String getOrCreatePushKey(Context context) throws Exception {
    SharedPreferences p = context.getSharedPreferences("push_transport_v1", Context.MODE_PRIVATE);
    String encoded = p.getString("key", null);
    if (encoded != null) return PayloadCodec.decrypt(encoded);
    byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw); String key = Base64.encodeToString(raw, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
    // commit writes synchronously; if it fails the method throws instead of returning a key that
    // would not survive a restart.
    if (!p.edit().putString("key", PayloadCodec.encrypt(key)).commit()) throw new IllegalStateException("Push key persistence failed"); return key;
  }
}
