/*
 * Passes writes through to the wrapped stream and adds their size to transferred; the count grows
 * only after the wrapped write returns, so a write that throws is not counted.
 */
package es.callarix.http.multipart;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream that counts the bytes written through it.
 */
public class CountingOutputStream extends FilterOutputStream {

	private long transferred = 0;

	public CountingOutputStream(final OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		out.write(buffer, offset, count);
		transferred += count;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		transferred++;
	}
}
