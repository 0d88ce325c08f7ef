/*
 * Drains a stream into memory once, so the same bytes can be replayed as separate streams.
 */
package com.zentabex.adsdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream once, so that it can be read again as often as needed.
 */
public class StreamBuffer {
	private final byte[] data;

	public StreamBuffer(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// Copies in 8 KB chunks until read returns -1; the whole stream is kept in memory.
		while ((read = input.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// The source is closed here, so callers must not read from it again.
		input.close();
		data = out.toByteArray();
	}

	/**
	 * A fresh stream over the same bytes on each call.
	 */
	public InputStream getInputStream() {
		// Each stream has its own position, so readers never disturb one another.
		return new ByteArrayInputStream(data);
	}
}
