/*
 * Builds a TrustConfig that bundles an X509TrustManager, an initialized SSLContext and the
 * TrustManagerFactory they both come from. createTrustConfig drives the whole chain. It makes an
 * X.509 CertificateFactory and an empty in-memory KeyStore, adds five bundled certificates under
 * fixed aliases, then copies in every certificate read from AndroidCAStore, and builds the trust
 * managers and SSLContext from that single store. Each helper catches its own failures, logs them,
 * and either returns null or skips the entry, so a failed step ends the chain with a null result
 * rather than an exception.
 */
package com.my.tracker.obfuscated;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CertManager {

    /**
     * load(null, null) is what initializes the empty store; setCertificateEntry throws
     * KeyStoreException on a store that was never loaded. Any failure is logged and gives null.
     */
    private KeyStore createKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            return keyStore;
        } catch (Throwable th) {
            Logger2.debug("CertManager: exception: " + ExceptionFormatter.format(th));
            return null;
        }
    }

    // Picks the newest TLS version the platform offers, falling back to "SSL".
    private SSLContext createSslContext() throws NoSuchAlgorithmException {
        // On API 29 and above the list starts at TLSv1.3, and on older levels at TLSv1.2. Any
        // NoSuchAlgorithmException from the last getInstance call propagates to the caller.
        boolean hasTls13 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String[] protocols = hasTls13
                ? new String[] { "TLSv1.3", "TLSv1.2", "TLS" }
                : new String[] { "TLSv1.2", "TLS" };
        for (String protocol : protocols) {
            try {
                return SSLContext.getInstance(protocol);
            } catch (NoSuchAlgorithmException ignored) {
            }
        }
        return SSLContext.getInstance("SSL");
    }

    /**
     * Always returns a list, never null. A failure on one alias is logged and only that alias is
     * skipped. A failure opening the store leaves the list empty or partial.
     */
    private ArrayList<X509Certificate> loadSystemCertificates() {
        ArrayList<X509Certificate> certificates = new ArrayList<>();
        try {
            KeyStore androidCaStore = KeyStore.getInstance("AndroidCAStore");
            if (androidCaStore != null) {
                androidCaStore.load(null, null);
                Enumeration<String> aliases = androidCaStore.aliases();
                while (aliases.hasMoreElements()) {
                    try {
                        X509Certificate certificate = (X509Certificate) androidCaStore.getCertificate(aliases.nextElement());
                        if (certificate != null) {
                            certificates.add(certificate);
                        }
                    } catch (Throwable th) {
                        Logger2.debug("CertManager: exception: " + ExceptionFormatter.format(th));
                    }
                }
            }
        } catch (Throwable th) {
            Logger2.debug("CertManager: exception: " + ExceptionFormatter.format(th));
        }
        return certificates;
    }

    /**
     * Returns null after logging which step failed. The context is only null-checked and is not
     * otherwise used.
     */
    public TrustConfig createTrustConfig(Context context) {
        if (context == null) {
            Logger2.debug("CertManager: Error make certData – context is null");
            return null;
        }
        CertificateFactory certificateFactory = createCertificateFactory();
        if (certificateFactory == null) {
            Logger2.debug("CertManager: Error make certData – certificateFactory is null");
            return null;
        }
        KeyStore keyStore = createKeyStore();
        if (keyStore == null) {
            Logger2.debug("CertManager: Error make certData – keyStore is null");
            return null;
        }
        // Bundled and system certificates land in the same store, so the trust managers built from
        // it accept chains anchored in either set.
        installRussianCertificates(keyStore, certificateFactory);
        ArrayList<X509Certificate> systemCertificates = loadSystemCertificates();
        int count = systemCertificates.size();
        for (int index = 0; index < count; index++) {
            X509Certificate certificate = systemCertificates.get(index);
            try {
                // The alias is the issuer's distinguished name. A rejected entry is logged, and
                // the loop goes on.
                keyStore.setCertificateEntry(certificate.getIssuerDN().getName(), certificate);
            } catch (KeyStoreException e) {
                Logger2.debug("CertManager: exception: " + ExceptionFormatter.format(e));
            }
        }
        TrustManagerFactory trustManagerFactory = createTrustManagerFactory(keyStore);
        if (trustManagerFactory == null) {
            Logger2.debug("CertManager: Error make certData – trustManagerFactory is null");
            return null;
        }
        // The SSLContext below is initialized from this same factory's managers, so the returned
        // manager and the context trust the same store.
        X509TrustManager x509TrustManager = findX509TrustManager(trustManagerFactory);
        if (x509TrustManager == null) {
            Logger2.debug("CertManager: Error make certData – x509TrustManager is null");
            return null;
        }
        SSLContext sslContext = initSslContext(trustManagerFactory);
        if (sslContext == null) {
            Logger2.debug("CertManager: Error make certData – sslContext is null");
            return null;
        }
        return new TrustConfig(x509TrustManager, sslContext, trustManagerFactory);
    }

    private X509TrustManager findX509TrustManager(TrustManagerFactory trustManagerFactory) {
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    /**
     * A certificate that fails to parse or store is skipped without stopping the others.
     */
    private void installRussianCertificates(KeyStore keyStore, CertificateFactory certificateFactory) {
        installCertificate(keyStore, certificateFactory, "russian_trusted_root_ca", CertificateData.ROOT_CA);
        installCertificate(keyStore, certificateFactory, "russian_trusted_root_ca_gost_2025", CertificateData.ROOT_CA_GOST_2025);
        installCertificate(keyStore, certificateFactory, "russian_trusted_sub_ca", CertificateData.SUB_CA);
        installCertificate(keyStore, certificateFactory, "russian_trusted_sub_ca_2024", CertificateData.SUB_CA_2024);
        installCertificate(keyStore, certificateFactory, "russian_trusted_sub_ca_gost_2025", CertificateData.SUB_CA_GOST_2025);
    }

    /**
     * A parse failure returns quietly because parseCertificate has already logged it. A store
     * failure is logged here.
     */
    private void installCertificate(KeyStore keyStore, CertificateFactory certificateFactory, String alias, byte[] certBytes) {
        Certificate certificate = parseCertificate(certificateFactory, certBytes);
        if (certificate == null) {
            return;
        }
        try {
            keyStore.setCertificateEntry(alias, certificate);
        } catch (KeyStoreException e) {
            Logger2.debug("CertManager: exception: " + ExceptionFormatter.format(e));
        }
    }

    private Certificate parseCertificate(CertificateFactory certificateFactory, byte[] certBytes) {
        try {
            return certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
        } catch (CertificateException e) {
            Logger2.debug("CertManager: exception: " + ExceptionFormatter.format(e));
            return null;
        }
    }

    private CertificateFactory createCertificateFactory() {
        try {
            return CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            Logger2.debug("CertManager: exception: " + ExceptionFormatter.format(e));
            return null;
        }
    }

    /**
     * Initializing with the given store makes the trust managers consult exactly its entries
     * instead of the platform defaults. Any failure gives null.
     */
    private TrustManagerFactory createTrustManagerFactory(KeyStore keyStore) {
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            trustManagerFactory.init(keyStore);
            return trustManagerFactory;
        } catch (Throwable th) {
            Logger2.debug("CertManager: exception: " + ExceptionFormatter.format(th));
            return null;
        }
    }

    /**
     * Null key managers mean the context presents no client certificate. Any Throwable, including
     * NoSuchAlgorithmException from createSslContext, is logged and gives null.
     */
    private SSLContext initSslContext(TrustManagerFactory trustManagerFactory) {
        try {
            SSLContext sslContext = createSslContext();
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext;
        } catch (Throwable th) {
            Logger2.debug("CertManager: exception: " + ExceptionFormatter.format(th));
            return null;
        }
    }
}
