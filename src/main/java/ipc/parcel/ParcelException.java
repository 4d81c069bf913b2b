/*
 * Checked exception carrying a message and, optionally, the Throwable that caused it.
 */
package ipc.parcel;

public final class ParcelException extends Exception {

    public ParcelException(String message) {
        super(message);
    }

    public ParcelException(String message, Throwable cause) {
        super(message, cause);
    }
}
