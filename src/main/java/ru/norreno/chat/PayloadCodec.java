package ru.norreno.chat;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals text stored on the device (accounts, queued actions, receipts, shares, widget snapshot)
 * with AES-GCM under a key that never leaves the AndroidKeyStore. The output is base64 of the
 * 12-byte nonce followed by the ciphertext and tag.
 */
public abstract class PayloadCodec {
  private static final String KEY_STORE = "AndroidKeyStore";
  private static final String KEY_ALIAS = "wchat_payload_v1";
  /**
   * Decrypt takes the first 12 bytes as the nonce, so this must equal the IV length the cipher in
   * encrypt produces.
   */
  private static final int NONCE_BYTES = 12;

  public static String encrypt(String plain)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the provider makes a fresh nonce on every call. It is read back below
    // and stored in front of the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
    // The output is the ciphertext plus the tag. Five plain bytes give 12 + 5 + 16 = 33 bytes,
    // which is 44 base64 characters.
    byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    byte[] nonce = cipher.getIV();
    return Base64.encodeToString(
        ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array(),
        Base64.NO_WRAP);
  }

  public static String decrypt(String encoded)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length must match what encrypt produced. Input shorter than 12 bytes is
    // rejected here, and a changed byte or a different key fails in doFinal.
    cipher.init(
        Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, data, 0, NONCE_BYTES));
    return new String(
        cipher.doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES), StandardCharsets.UTF_8);
  }

  /**
   * Synchronized so that two first callers cannot both generate. Generating under an existing
   * alias replaces the key, and everything sealed earlier becomes unreadable, as it also does if
   * KEY_ALIAS changes.
   */
  private static synchronized SecretKey getOrCreateKey()
      throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
          CertificateException {
    KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
    // The AndroidKeyStore must be loaded, with null parameters, before any lookup.
    keyStore.load(null);
    Key key = keyStore.getKey(KEY_ALIAS, null);
    // A missing alias returns null and falls through to generation.
    if (key instanceof SecretKey) return (SecretKey) key;
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
    generator.init(
        new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
    return generator.generateKey();
  }
}
