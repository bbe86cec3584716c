/*
 * Wraps this part's file data in a CountingInputStream bound to an upload job, so each new stream
 * created for the part adds the bytes it sends to that job's total.
 */
package es.callarix.http.multipart;

import es.callarix.bikeandgo.utils.UploadTypeJob;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

//PROXY DEL FILE PART SOURCE
public class CountingFilePartSource extends FilePartSource {


	private UploadTypeJob<?> mJob = null;

	public CountingFilePartSource(File file, UploadTypeJob<?> job) throws FileNotFoundException
	{
		super(file);
		mJob = job;	
	}

	@Override
	public InputStream createInputStream() throws IOException
	{
		// With no file, the part sends an empty stream and counts nothing.
		if ((file != null)) {
			return new CountingInputStream(new FileInputStream(file),mJob);
		} else {
			return new ByteArrayInputStream(new byte[]{});
		}
	}

}
