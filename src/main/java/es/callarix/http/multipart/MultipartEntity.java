package es.callarix.http.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * multipart/form-data request body made of the given parts; the boundary goes in the
 * Content-Type header. File parts reopen their source on each write, so the entity can be sent
 * again (for example after an authentication challenge).
 */
public class MultipartEntity extends AbstractHttpEntity {

	private static final char[] BOUNDARY_CHARS =
			"-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private Part[] parts;
	private String boundary;

	public MultipartEntity(Part[] parts) {
		this.parts = parts;
		Random rand = new Random();
		char[] chars = new char[30];
		for (int i = 0; i < chars.length; i++)
			chars[i] = BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)];
		boundary = new String(chars);
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	private String getClosing() {
		return "--" + boundary + "--" + Part.CRLF;
	}

	public boolean isRepeatable() {
		return true;
	}

	/**
	 * Exact size of the body, or -1 when a part can't tell its size.
	 */
	public long getContentLength() {
		try {
			long length = getClosing().length();
			for (Part part : parts)
				length += part.length(boundary);
			return length;
		} catch (IOException e) {
			return -1;
		}
	}

	public InputStream getContent() throws IOException {
		throw new UnsupportedOperationException("Multipart entity is written with writeTo");
	}

	public void writeTo(OutputStream out) throws IOException {
		for (Part part : parts)
			part.send(out, boundary);
		out.write(getClosing().getBytes("US-ASCII"));
		out.flush();
	}

	public boolean isStreaming() {
		return false;
	}
}
