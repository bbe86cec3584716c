/*
 * Spring file resource for uploads whose streams are wrapped in the app's counting streams. The
 * input stream is also handed the UploadRouteJob given at construction.
 */
package es.callarix.bikeandgo.utils;

import es.callarix.http.multipart.CountingInputStream;
import es.callarix.http.multipart.CountingOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.core.io.FileSystemResource;

public class WatchedFileResource extends FileSystemResource {

	private UploadRouteJob mJob;
	
	/**
	 * Leaves the job null, so getInputStream passes null to CountingInputStream.
	 */
	public WatchedFileResource(File file) {
		super(file);
	}
	
	public WatchedFileResource(String file, UploadRouteJob job) {
		super(file);
		mJob = job;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		return new CountingInputStream(super.getInputStream(), mJob);
	}
	
	@Override
	public OutputStream getOutputStream() throws IOException {
		return new CountingOutputStream(super.getOutputStream());
	}
}
