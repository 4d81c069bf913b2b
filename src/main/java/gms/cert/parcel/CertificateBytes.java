/*
 * Keeps the given certificate array by reference and passes a copy of its first 25 bytes,
 * zero-padded when shorter, to the parent for hashing.
 */
package gms.cert.parcel;

import java.util.Arrays;

public final class CertificateBytes extends CertificateData {
    public final byte[] certBytes;

    public CertificateBytes(byte[] bytes) {
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.certBytes = bytes;
    }

    @Override
    public final byte[] getCertificateBytes() {
        return this.certBytes;
    }
}
