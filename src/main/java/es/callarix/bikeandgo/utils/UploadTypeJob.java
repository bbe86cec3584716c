/*
 * Base for upload jobs run by UploadPool. It holds the context, the DataModel and the class used
 * for serialization, plus progress state (status text, total bytes and uploaded bytes) that
 * subclasses update from backgroundOperation. generateTypeFile saves the job's object as JSON
 * without fields marked @IgnoreSave, so a partly finished upload can be kept on disk. generateGPX
 * writes route locations as GPX track points. Changes to uploaded bytes notify the pool, while
 * total bytes are set without notice.
 */
package es.callarix.bikeandgo.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.WServerResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

/**
 *  Gestiona el proceso de sincronizar un tipo de objeto de Bike&Go con su fichero de subida asociado. 
 *  Mantiene variables que indican el estado de la subida en curso
 *
 * @param <T> Tipo de entidad a sincronizar
 */
public abstract class UploadTypeJob<T> extends UploadPool.Job<WServerResult<T>> {

	/**
	 * Text describing the current step, read through getCurrentUploadInfo.
	 */
	protected String currentUploadInfo;
	protected long totalBytes = 0;
	protected long bytesUploaded = 0;
	protected Context mContext;
	/**
	 * Declared type that Gson uses when serializing in generateTypeFile.
	 */
	protected Class<?> mClass;
	protected DataModel mModel;
	
	public UploadTypeJob(Context context, DataModel model, Class<?> clazz) {
		this.mContext = context;
		this.mModel = model;
		this.mClass = clazz;
	}
		
	public abstract Object getType();
	
	/**
	 * Runtime retention is required so Gson can see the annotation through FieldAttributes.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface IgnoreSave { }
	
	public static class IgnoreSaveStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
        	// Skips any field carrying @IgnoreSave; whole classes are never skipped.
        	return (f.getAnnotation(IgnoreSave.class) != null);
        }
    }
    
    public void generateTypeFile (Object object, File routeFile) {
		
    	// The strategy applies only to serialization, so annotated fields are still filled when
    	// JSON is read back.
    	Gson gsonConverter = new GsonBuilder().addSerializationExclusionStrategy(new IgnoreSaveStrategy()).create();
    	
        try {
        	// FileWriter truncates the file, so each call replaces the previous snapshot. Any
        	// exception is only logged and may leave a partial file.
        	JsonWriter writer = new JsonWriter(new BufferedWriter(new FileWriter(routeFile)));
        	gsonConverter.toJson(object, mClass, writer);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			Log.e("UploadTypeJob", "generateTypeFile exception: ", e);
		}
	}
    
	
	public String getCurrentUploadInfo() {
		return currentUploadInfo;
	}

	public long getBytesUploaded() {
		return bytesUploaded;
	}

	public void setBytesUploaded(long bytesUploaded) {
		this.bytesUploaded = bytesUploaded;
		// The pool reference comes from UploadPool.Job and may be null before the job is queued,
		// in which case no notification is sent.
		if (mUploadPool != null) {
			mUploadPool.notifyJobStatusSetChanged(this);
		}
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * Unlike setBytesUploaded, this does not notify the pool.
	 */
	protected void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
	
	@Override
	public abstract void backgroundOperation();
	
	/**
	 * Genera el gpx con las localizaciones de la ruta
	 */
	protected void generateGPX(BGGpx locs, File file) {
		// The try-with-resources block closes the writer even when serialization throws; errors
		// are only printed.
		try (FileWriter writer = new FileWriter(file)) {

			// The 'Z' is a literal, so the formatter writes UTC times.
			String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// Formatting in UTC makes the literal Z accurate; for example, time 0 prints
			// 1970-01-01T00:00:00Z.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			String namespace= "http://www.topografix.com/GPX/1/1";

			serializer.startDocument("UTF-8", true);

				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				serializer.startTag(null, "gpx");
				serializer.attribute(null, "xmlns", namespace);
				// All locations go into one trkseg placed directly under the gpx element, and each
				// track point gets lat, lon, ele and time.
				serializer.startTag(null, "trkseg");
				
				ArrayList<BGLocation> locations = locs.getLocations();
				for (int i = 0; i < locations.size(); i++) {
					BGLocation loc = locations.get(i);
					serializer.startTag(null, "trkpt");
					serializer.attribute(null, "lat", String.valueOf(loc.getLatitude()));
					serializer.attribute(null, "lon", String.valueOf(loc.getLongitude()));
					serializer.startTag(null, "ele");
					serializer.text(String.valueOf(loc.getAltitude()));
					serializer.endTag(null, "ele");
					serializer.startTag(null, "time");
					serializer.text(sdf.format(new Date(loc.getTime())));
					serializer.endTag(null, "time");
					serializer.endTag(null, "trkpt");
				}
				serializer.endTag(null, "trkseg");
				serializer.endTag(null, "gpx");
				serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copia el gpx incluido en assets al fichero local indicado
	 * @param filename Ruta del fichero local de destino
	 */
	@Deprecated
	protected void copyAssetsGPX(String filename) {
		   // Copies a bundled asset to the given path; failures are logged with the exception
		   // message.
		   AssetManager assetManager = mContext.getAssets();
			   InputStream in = null;
			   OutputStream out = null;
		 
		        try {
		          in = assetManager.open("Ruta_Don_Quijote.gpx");
		          out = new FileOutputStream(filename);
		          copyFile(in, out);
		          in.close();
		          in = null;
		          out.flush();
		          out.close();
		          out = null;
		        } catch(Exception e) {
		            Log.e("tag", e.getMessage());
		        }       
	}
	
	// Copia el contenido de in en out
	protected void copyFile(InputStream in, OutputStream out) throws IOException {
	    // Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}	
}
