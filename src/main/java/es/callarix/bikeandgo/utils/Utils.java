package es.callarix.bikeandgo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.BGProvincia;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Static helpers shared by the app: network, files and photos, time texts, locations and
 * geocoding, and the encryption of the stored session.
 */
public class Utils {

	/** Country id of Spain, the only country whose provinces are looked up. */
	private static final int PAIS_ESPANA = 1;
	/** Province id used outside Spain or when the province is not in the list. */
	private static final int PROVINCIA_OTRA = 99;
	/** Longest side of photos after resizeAndRotatePhoto. */
	private static final int MAX_PHOTO_SIZE = 1024;
	/** Fastest plausible speed between two fixes, in m/s (72 km/h). */
	private static final float VELOCIDAD_MAXIMA = 20f;
	private static final long DOS_MINUTOS = 2 * 60 * 1000;
	private static final Locale ESPANOL = new Locale("es", "ES");

	/* ****************************** NETWORK ****************************** */

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GETs url and returns the response body; the caller reads it and calls consumeContent.
	 */
	public static HttpEntity fetch(String url) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		return client.execute(new HttpGet(url)).getEntity();
	}

	/** Copies all of input into output and closes output. */
	public static void CopyStream(InputStream input, OutputStream output) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1)
				output.write(buffer, 0, len);
		} finally {
			output.close();
		}
	}

	/* ******************************* FILES ******************************* */

	public static boolean hasStorageAvailabe() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** File the camera writes a new photo to, on external storage. */
	public static File getTempFile(Context context) {
		return new File(context.getExternalFilesDir(null), "temp_photo.jpg");
	}

	/**
	 * New file name, prefix + current time in ms + suffix, on external storage, for a photo taken
	 * during a route. The file itself is made by whoever writes it.
	 */
	public static File crearDestino(Context context, String prefix, String suffix) {
		return new File(context.getExternalFilesDir(null), prefix + System.currentTimeMillis() + suffix);
	}

	/**
	 * New file name, prefix + current time in ms + suffix, in the app's private files dir, where
	 * the file stays until it is uploaded.
	 */
	public static File crearUploadFile(Context context, String prefix, String suffix) {
		return new File(context.getFilesDir(), prefix + System.currentTimeMillis() + suffix);
	}

	public static boolean moveFile(File from, File to) {
		return moveFile(from, to, true);
	}

	/**
	 * Copies from to to, deleting from afterwards when deleteSource is set (false keeps, e.g., a
	 * gallery picture). Returns false when the copy fails.
	 */
	public static boolean moveFile(File from, File to, boolean deleteSource) {
		if (deleteSource && from.renameTo(to))
			return true;
		try {
			CopyStream(new FileInputStream(from), new FileOutputStream(to));
		} catch (IOException e) {
			Log.e("Utils", "moveFile " + from + " -> " + to, e);
			return false;
		}
		if (deleteSource)
			from.delete();
		return true;
	}

	public static void saveObjectToDisk(Object object, File file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	public static Object loadFileData(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/* ****************************** PHOTOS ******************************* */

	/**
	 * Decodes an image file scaled to fit in width x height, keeping its proportions; -1 for
	 * either size decodes it whole. Returns null when the file is missing or not an image.
	 */
	public static Bitmap getBitmapSizedFromData(File file, int width, int height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		boolean sized = width > 0 && height > 0;
		// Subsampling by powers of two while the image stays at least as big as asked saves
		// memory; the exact size is reached by scaling below.
		int sample = 1;
		while (sized && bounds.outWidth / (sample * 2) >= width
				&& bounds.outHeight / (sample * 2) >= height)
			sample *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null || !sized || (bitmap.getWidth() <= width && bitmap.getHeight() <= height))
			return bitmap;
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}

	/**
	 * Rewrites a JPEG photo at most MAX_PHOTO_SIZE pixels on its longest side and turned upright
	 * by its EXIF orientation. The orientation is read from the file itself: the photo is a moved
	 * or copied file the media store does not know, so cr is not needed for it.
	 */
	public static void resizeAndRotatePhoto(File photo, ContentResolver cr) throws IOException {
		int rotation;
		switch (new ExifInterface(photo.getAbsolutePath()).getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		default:
			rotation = 0;
		}
		Bitmap bitmap = getBitmapSizedFromData(photo, MAX_PHOTO_SIZE, MAX_PHOTO_SIZE);
		if (bitmap == null)
			throw new IOException("Not an image: " + photo);
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		FileOutputStream out = new FileOutputStream(photo);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	/* ******************************* TIME ******************************** */

	/** Seconds as a clock, e.g. 3725 -> "01:02:05". */
	public static String getTimeStr(long seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/** Seconds rounded to minutes, e.g. 3725 -> "1h 2min", 600 -> "10min". */
	public static String getTimeStrAprox(long seconds) {
		long minutes = (seconds + 30) / 60;
		return (minutes >= 60) ? (minutes / 60) + "h " + (minutes % 60) + "min" : minutes + "min";
	}

	/** Seconds with their largest units only, e.g. 3725 -> "1h 2min 5s", 65 -> "1min 5s". */
	public static String getTimeStrAproxSegundos(long seconds) {
		if (seconds >= 3600)
			return (seconds / 3600) + "h " + (seconds / 60) % 60 + "min " + seconds % 60 + "s";
		if (seconds >= 60)
			return (seconds / 60) + "min " + seconds % 60 + "s";
		return seconds + "s";
	}

	/** Seconds in words, e.g. 3725 -> "1 hora, 2 minutos y 5 segundos"; 0 units are left out. */
	public static String getTimeStrAproxSegundosString2(long seconds) {
		List<String> parts = new ArrayList<String>();
		addUnit(parts, seconds / 3600, "hora", "horas");
		addUnit(parts, (seconds / 60) % 60, "minuto", "minutos");
		addUnit(parts, seconds % 60, "segundo", "segundos");
		if (parts.isEmpty())
			return "0 segundos";
		String last = parts.remove(parts.size() - 1);
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
			sb.append(sb.length() > 0 ? ", " : "").append(part);
		return (sb.length() > 0) ? sb.append(" y ").append(last).toString() : last;
	}

	private static void addUnit(List<String> parts, long value, String one, String many) {
		if (value > 0)
			parts.add(value + " " + (value == 1 ? one : many));
	}

	/** Time since date, e.g. "hace 5 minutos", in seconds, minutes, hours, days or months. */
	public static String getHowLong(Date date, Context context) {
		long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (seconds < 60)
			return howLong(context, seconds, R.string.hace_1_segundo, R.string.hace_x_segundos);
		long minutes = seconds / 60;
		if (minutes < 60)
			return howLong(context, minutes, R.string.hace_1_minuto, R.string.hace_x_minutos);
		long hours = minutes / 60;
		if (hours < 24)
			return howLong(context, hours, R.string.hace_1_hora, R.string.hace_x_horas);
		long days = hours / 24;
		if (days < 30)
			return howLong(context, days, R.string.hace_1_dia, R.string.hace_x_dias);
		return howLong(context, days / 30, R.string.hace_1_mes, R.string.hace_x_meses);
	}

	private static String howLong(Context context, long value, int one, int many) {
		// A date a little ahead of the device clock reads as one second ago.
		return (value <= 1) ? context.getString(one) : context.getString(many, value);
	}

	/* ***************************** LOCATION ****************************** */

	/**
	 * Margin in metres between the accuracy the user asks for in the GPS settings (the gps_state
	 * label stored as "gps_accuracy" in user_prefs: low 150 m, medium 100 m, high 50 m) and the
	 * accuracy of a fix; negative when the fix is not accurate enough.
	 */
	public static float calculateAccuracy(float accuracy, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		String selected = prefs.getString("gps_accuracy", context.getString(R.string.gps_state_2));
		float required = 100f;
		if (selected.equals(context.getString(R.string.gps_state_1)))
			required = 150f;
		else if (selected.equals(context.getString(R.string.gps_state_3)))
			required = 50f;
		return required - accuracy;
	}

	/**
	 * Whether location should replace currentBestLocation: a fix two minutes newer always does,
	 * one two minutes older never; otherwise a more accurate one does, or a newer one that is at
	 * most 200 m less accurate. A null location never does; anything beats a null best.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null)
			return false;
		if (currentBestLocation == null)
			return true;
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if (timeDelta > DOS_MINUTOS)
			return true;
		if (timeDelta < -DOS_MINUTOS)
			return false;
		float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
		return accuracyDelta < 0 || (timeDelta > 0 && accuracyDelta <= 200);
	}

	/**
	 * Whether a fix is plausible after previous: the distance between them, less the fix's
	 * accuracy, can be ridden in the time between them (at least one second) at VELOCIDAD_MAXIMA.
	 */
	public static boolean isValidLocation(BGLocation previous, Location location) {
		long seconds = Math.max(1, Math.abs(location.getTime() - previous.getTime()) / 1000);
		return previous.distanceTo(location) - location.getAccuracy() <= VELOCIDAD_MAXIMA * seconds;
	}

	/* ***************************** GEOCODING ***************************** */

	/** First address the geocoder gives for the point, or null when it finds none. */
	private static Address getAddress(double longitude, double latitude, Context context) throws IOException {
		List<Address> addresses = new Geocoder(context, ESPANOL).getFromLocation(latitude, longitude, 1);
		return (addresses != null && !addresses.isEmpty()) ? addresses.get(0) : null;
	}

	/** Id in pais_ids whose code in the parallel pais_codes is the address's country, else 0. */
	private static int getCountryId(Address address, Context context) {
		if (address == null || address.getCountryCode() == null)
			return 0;
		String[] codes = context.getResources().getStringArray(R.array.pais_codes);
		int[] ids = context.getResources().getIntArray(R.array.pais_ids);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equalsIgnoreCase(address.getCountryCode()))
				return ids[i];
		}
		return 0;
	}

	/**
	 * Id in provincia_ids whose name in the parallel provincia_values is the address's province
	 * (sub admin area) or region, compared without case or accents; else PROVINCIA_OTRA.
	 */
	private static int getProvinciaId(Address address, Context context) {
		if (address != null) {
			CharSequence[] names = context.getResources().getTextArray(R.array.provincia_values);
			int[] ids = context.getResources().getIntArray(R.array.provincia_ids);
			for (String area : Arrays.asList(address.getSubAdminArea(), address.getAdminArea())) {
				for (int i = 0; area != null && i < names.length; i++) {
					if (normalize(names[i].toString()).equals(normalize(area)))
						return ids[i];
				}
			}
		}
		return PROVINCIA_OTRA;
	}

	private static String normalize(String name) {
		return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
				.trim().toLowerCase(ESPANOL);
	}

	/** Country id (see pais_ids) of a point, 0 when unknown. */
	public static Integer getCountryId(double longitude, double latitude, Context context) {
		try {
			return getCountryId(getAddress(longitude, latitude, context), context);
		} catch (IOException e) {
			Log.e("Utils", "geocoder failed", e);
			return 0;
		}
	}

	/** Province id (see provincia_ids) of a point in Spain, 99 when unknown. */
	public static Integer getProvinciaId(double longitude, double latitude, Context context) {
		try {
			return getProvinciaId(getAddress(longitude, latitude, context), context);
		} catch (IOException e) {
			Log.e("Utils", "geocoder failed", e);
			return PROVINCIA_OTRA;
		}
	}

	/**
	 * Provinces of the start and end of a route; an entry is null when the geocoder failed (so the
	 * caller may try again), and has id 99 outside Spain or where the geocoder finds nothing.
	 */
	public static BGProvincia[] getAdressFromLoc(BGLocation inicio, BGLocation fin, Context context) {
		return new BGProvincia[] { getProvincia(inicio, context), getProvincia(fin, context) };
	}

	private static BGProvincia getProvincia(BGLocation location, Context context) {
		try {
			Address address = getAddress(location.getLongitude(), location.getLatitude(), context);
			BGProvincia provincia = new BGProvincia();
			provincia.setId(getCountryId(address, context) == PAIS_ESPANA
					? getProvinciaId(address, context) : PROVINCIA_OTRA);
			return provincia;
		} catch (IOException e) {
			Log.e("Utils", "geocoder failed", e);
			return null;
		}
	}

	/**
	 * Country id, as text, of the last known location; when there is none or its country is
	 * unknown, the country of the logged user; "" without either.
	 */
	public static String getCurrentCountryOrUserCountry(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (isBetterLocation(location, best))
				best = location;
		}
		if (best != null) {
			int pais = getCountryId(best.getLongitude(), best.getLatitude(), context);
			if (pais != 0)
				return String.valueOf(pais);
		}
		BGUser user = DataModel.get(context).getCurrentUser();
		return (user != null && user.getPaisId() != null) ? String.valueOf(user.getPaisId()) : "";
	}

	/* ****************************** SESSION ****************************** */

	/**
	 * Encrypts (encrypt true) a text to Base64, or decrypts (false) what an earlier call made
	 * back to the text. AES with a key bound to this app on this device and a random IV stored
	 * before the data.
	 */
	public static String encryptString(String text, boolean encrypt, Context context)
			throws GeneralSecurityException, IOException {
		String seed = context.getPackageName()
				+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (encrypt) {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		}
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
	}
}
