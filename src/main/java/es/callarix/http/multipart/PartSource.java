package es.callarix.http.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data behind a file part; createInputStream may be called again for each send.
 */
public interface PartSource {
	/**
	 * Gets the length of the data.
	 */
	long getLength();

	public abstract String getFileName();

	/**
	 * Creates a new InputStream for the data.
	 */
	public abstract InputStream createInputStream() throws IOException;

}
