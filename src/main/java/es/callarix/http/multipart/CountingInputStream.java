/*
 * Both read methods follow one rule: a result of -1 at end of stream adds zero, so the totals grow
 * only by bytes actually returned.
 */
package es.callarix.http.multipart;

import es.callarix.bikeandgo.utils.UploadTypeJob;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream that adds the bytes each read returns to the upload job's byte total for
 * progress reporting.
 */
public class CountingInputStream extends BufferedInputStream {

	private UploadTypeJob<?> mJob ;
	/**
	 * Running count of bytes this stream has returned, kept alongside the job total.
	 */
	private long transferred = 0;

	public CountingInputStream(final InputStream in, UploadTypeJob<?> job) {
		super(in);
		mJob = job;
		
	}

	public synchronized int read(byte[] buffer, int offset, int byteCount) throws IOException  {
		int read = super.read(buffer, offset, byteCount);
		// For example, a read of 512 bytes followed by -1 adds 512, not 511.
		int counted = Math.max(read, 0);
		transferred += counted;
		// A null job leaves only the local count updated.
		if(mJob!=null)
			mJob.setBytesUploaded(mJob.getBytesUploaded()+counted);
		return read;
	}

	public synchronized int read() throws IOException {
		int read = super.read();
		// A single-byte read adds one unless it reached end of stream.
		int counted = (read < 0) ? 0 : 1;
		transferred += counted;
		if(mJob!=null)
			mJob.setBytesUploaded(mJob.getBytesUploaded()+counted);
		return read;
	}

}
