package es.callarix.http.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body: the boundary line, the Content-Disposition and
 * Content-Type headers, a blank line, the data and a closing line break.
 */
public abstract class Part {

	protected static final String CRLF = "\r\n";

	private String name;

	public Part(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Media type written in the Content-Type header of the part. */
	public abstract String getContentType();

	/** Charset added to the Content-Type header, or null for binary data. */
	public abstract String getCharSet();

	/** File name added to the Content-Disposition header; null for plain fields. */
	public String getFileName() {
		return null;
	}

	/** Number of bytes sendData writes. */
	protected abstract long lengthOfData() throws IOException;

	/** Writes the body of the part. */
	protected abstract void sendData(OutputStream out) throws IOException;

	private byte[] getHeader(String boundary) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append(CRLF);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (getFileName() != null)
			sb.append("; filename=\"").append(getFileName()).append('"');
		sb.append(CRLF);
		sb.append("Content-Type: ").append(getContentType());
		if (getCharSet() != null)
			sb.append("; charset=").append(getCharSet());
		sb.append(CRLF).append(CRLF);
		// Field and file names may hold any character, so the headers go out as UTF-8.
		return sb.toString().getBytes("UTF-8");
	}

	/** Bytes that send writes for this part with the given boundary. */
	public long length(String boundary) throws IOException {
		return getHeader(boundary).length + lengthOfData() + CRLF.length();
	}

	public void send(OutputStream out, String boundary) throws IOException {
		out.write(getHeader(boundary));
		sendData(out);
		out.write(CRLF.getBytes("US-ASCII"));
	}
}
