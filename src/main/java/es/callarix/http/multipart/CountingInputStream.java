package es.callarix.http.multipart;

import es.callarix.bikeandgo.utils.UploadTypeJob;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream that adds each read request to the upload job's byte total for progress
 * reporting.
 */
public class CountingInputStream extends BufferedInputStream {

	private UploadTypeJob<?> mJob ;
	private long transferred = 0;

	public CountingInputStream(final InputStream in, UploadTypeJob<?> mBaseImageJob) {
		super(in);
		mJob = mBaseImageJob;
		
	}

	/**
	 * Counts requested bytes, not bytes actually returned; transferred and the job total can
	 * exceed the real file size.
	 */
	public synchronized int read(byte[] buffer, int offset, int byteCount) throws IOException  {
		transferred += byteCount;
		if(mJob!=null)
			mJob.setBytesUploaded(mJob.getBytesUploaded()+byteCount);
		// The job total is advanced by the requested count before reading, so a short read or end
		// of stream still adds the full count.
		return super.read(buffer, offset, byteCount);
	}

	public synchronized int read() throws IOException {
		transferred += 1;
		if(mJob!=null)
			mJob.setBytesUploaded(mJob.getBytesUploaded()+1);
		return super.read();
	}

}
