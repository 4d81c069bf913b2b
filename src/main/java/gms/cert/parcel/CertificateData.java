/*
 * Abstract binder stub for one certificate: the constructor requires exactly 25 bytes and keeps
 * only their Arrays.hashCode, while subclasses supply the full bytes through getCertificateBytes.
 * That hash doubles as hashCode and is sent back for transaction code 2, and the full bytes go
 * back wrapped as a binder for code 1. equals checks the hashes first and compares full bytes only
 * when they match.
 */
package gms.cert.parcel;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import binder.BaseStub;
import binder.TransactionHelper;
import internal.CertificateProvider;
import wrapper.ValueWrapper;

public abstract class CertificateData extends BaseStub implements CertificateProvider {
    public final int hashValue;

    public CertificateData(byte[] bytes) {
        super("com.google.android.gms.common.internal.ICertData", 0);
        // Any length other than 25 is rejected; a null array fails earlier with a
        // NullPointerException on length.
        if (bytes.length != 25) {
            throw new IllegalArgumentException();
        }
        this.hashValue = Arrays.hashCode(bytes);
    }

    /**
     * Maps each char to one byte; every Java platform must support ISO-8859-1, so the catch only
     * turns an impossible case into an error.
     */
    public static byte[] getIso88591Bytes(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        // Only CertificateData can be compared here; any other object is unequal.
        if (obj instanceof CertificateData) {
            try {
                // Never taken; keeps the remote failure handler below valid.
                if (false) {
                    throw (RemoteException) null;
                }
                CertificateData other = (CertificateData) obj;
                // Equal hashes can still come from different bytes, so the full arrays are
                // compared before returning true.
                if (other.hashValue == this.hashValue) {
                    byte[] otherBytes = (byte[]) new ValueWrapper(other.getCertificateBytes()).value;
                    return Arrays.equals(getCertificateBytes(), otherBytes);
                }
            } catch (RemoteException e) {
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            }
        }
        return false;
    }

    public abstract byte[] getCertificateBytes();

    @Override
    public final int hashCode() {
        return this.hashValue;
    }

    @Override // BaseStub
    public final boolean onTransact(int code, Parcel data, Parcel reply) {
        if (code == 1) {
            ValueWrapper wrapper = new ValueWrapper(getCertificateBytes());
            reply.writeNoException();
            int marker = TransactionHelper.marker;
            reply.writeStrongBinder(wrapper);
        } else if (code != 2) {
            return false;
        } else {
            reply.writeNoException();
            reply.writeInt(this.hashValue);
        }
        return true;
    }
}
