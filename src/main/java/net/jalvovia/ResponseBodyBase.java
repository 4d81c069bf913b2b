/*
 * Subclasses supply the length, the content type and a DataSource; close() and readString() both
 * act on that source, and readString closes it after reading.
 */
package net.jalvovia;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import buffer.DataSource;
import internal.Util;
import support.Helpers;
import text.CharsetConstants;

/**
 * Provides raw bytes or chars of a Response body
 */
abstract public class ResponseBodyBase implements Closeable {
	public abstract long contentLength();

	public abstract ContentType contentType();

	public abstract DataSource source();

	@Override
	public final void close() {
		Util.closeQuietly(source());
	}

	public final String readString() throws IOException {
		DataSource source = source();
		String result;
		try {
			ContentType contentType = contentType();
			Charset charset;
			// A missing content type or charset falls back to CharsetConstants.DEFAULT, which
			// detectCharset then receives as its default.
			if (contentType == null || (charset = contentType.charset(CharsetConstants.DEFAULT)) == null) {
				charset = CharsetConstants.DEFAULT;
			}
			result = source.readString(Util.detectCharset(source, charset));
		} catch (Throwable th) {
            try {
				throw th;
			} finally {
				Helpers.closeFinally(source, th);
			}
		}
		source.close();
		return result;
	}
}
