/*
 * Holds an error code and an optional message as one immutable value that is compared, hashed and
 * printed by both fields.
 */
package app.tasks;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorInfo {

    public final String code;
    public final String message;

    public ErrorInfo(String code, String message) {
        // Throws when code is null, while message stays nullable; equals, hashCode and toString
        // all allow for a null message.
        Intrinsics.checkNotNullParameter(code, "code");
        this.code = code;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ErrorInfo)) {
            return false;
        }
        ErrorInfo errorInfo = (ErrorInfo) obj;
        if (!Intrinsics.areEqual(this.code, errorInfo.code)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, errorInfo.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Works out as 31 * code.hashCode() plus the message hash, with a null message adding 0,
        // so equal instances always hash alike.
        return (this.message == null ? 0 : this.message.hashCode()) + (this.code.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "ErrorInfo(code=" + this.code + ", message=" + this.message + ")";
    }
}
