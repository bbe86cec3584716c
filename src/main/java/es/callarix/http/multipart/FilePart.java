package es.callarix.http.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * File field; the data is read from the source on every send, and the content type is guessed
 * from the file name (application/octet-stream when unknown).
 */
public class FilePart extends Part {

	/** Content type for files whose type can't be told from their name. */
	public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	private PartSource source;

	public FilePart(String name, PartSource source) {
		super(name);
		this.source = source;
	}

	@Override
	public String getFileName() {
		return source.getFileName();
	}

	@Override
	public String getContentType() {
		String type = (getFileName() != null) ? URLConnection.guessContentTypeFromName(getFileName()) : null;
		return (type != null) ? type : DEFAULT_CONTENT_TYPE;
	}

	@Override
	public String getCharSet() {
		return null;
	}

	@Override
	protected long lengthOfData() throws IOException {
		return source.getLength();
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		InputStream in = source.createInputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
		} finally {
			in.close();
		}
	}
}
