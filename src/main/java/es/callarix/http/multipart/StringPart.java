package es.callarix.http.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Plain text field; the value is encoded in the given charset, UTF-8 when none is given.
 */
public class StringPart extends Part {

	/** Content type of text parts. */
	public static final String DEFAULT_CONTENT_TYPE = "text/plain";

	/** Charset used when none is given. */
	public static final String DEFAULT_CHARSET = "UTF-8";

	private String value;
	private String charset;

	public StringPart(String name, String value, String charset) {
		super(name);
		this.value = value;
		this.charset = charset;
	}

	public StringPart(String name, String value) {
		this(name, value, DEFAULT_CHARSET);
	}

	@Override
	public String getContentType() {
		return DEFAULT_CONTENT_TYPE;
	}

	@Override
	public String getCharSet() {
		return charset;
	}

	@Override
	protected long lengthOfData() throws IOException {
		return value.getBytes(charset).length;
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		out.write(value.getBytes(charset));
	}
}
