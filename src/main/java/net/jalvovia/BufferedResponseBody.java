/*
 * Serves a DataBuffer with a fixed reported length as a response body; contentType() returns null,
 * so readString in the base class decodes with CharsetConstants.DEFAULT handed to detectCharset.
 */
package net.jalvovia;

import buffer.DataBuffer;
import buffer.DataSource;

public final class BufferedResponseBody extends ResponseBodyBase {
	public final long contentLength;
	public final DataBuffer source;

	public BufferedResponseBody(long contentLength, DataBuffer source) {
		this.contentLength = contentLength;
		this.source = source;
	}

	@Override
	public final long contentLength() {
		return contentLength;
	}

	@Override
	public final ContentType contentType() {
		return null;
	}

	@Override
	public final DataSource source() {
		return source;
	}
}
