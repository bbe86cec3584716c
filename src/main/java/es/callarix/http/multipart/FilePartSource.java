/*
 * Gives a file part its name, length and data from a local file; with a null file the length is 0,
 * the name null and each stream empty.
 */
package es.callarix.http.multipart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * File behind a file part. A null file is allowed and gives an empty part.
 */
public class FilePartSource implements PartSource {

	protected File file = null;

	public FilePartSource(File file) throws FileNotFoundException {
		this.file = file;
		// Checked here so that a missing file or a directory fails at construction rather than
		// when the body is sent.
		if (file != null && !file.isFile())
			throw new FileNotFoundException("File is not a normal file: " + file);
	}

	public long getLength() {
		return (file != null) ? file.length() : 0;
	}

	public String getFileName() {
		return (file != null) ? file.getName() : null;
	}

	public InputStream createInputStream() throws IOException {
		if (file != null)
			return new FileInputStream(file);
		return new ByteArrayInputStream(new byte[]{});
	}
}
