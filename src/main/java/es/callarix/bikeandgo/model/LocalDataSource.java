/*
 * AR data source that turns one BGRoute into markers. It makes a start marker at the track's first
 * GPS location, one IconMarker per BGHito, and an end marker at the last location. The constructor
 * decodes all marker bitmaps up front and also fills the static arrow bitmaps that
 * IconMarker.drawIconArrow reads. An instance must therefore be built before any arrow is drawn.
 */
package es.callarix.bikeandgo.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zenbetra.augmented_reality.data.DataSource;
import com.zenbetra.augmented_reality.ui.Marker;

import es.callarix.bikeandgo.R;

import java.util.ArrayList;
import java.util.List;

public class LocalDataSource extends DataSource {

	private List<Marker> cachedMarkers = new ArrayList<Marker>();
	private final Bitmap icon;
	private final Bitmap mStartBitmap;
	private final Bitmap mEndBitmap ;

	private BGRoute route;

	/**
	 * Static so IconMarker can read them without holding a reference; each new LocalDataSource
	 * overwrites them.
	 */
	public static Bitmap leftArrow;
	public static Bitmap rightArrow;

	public LocalDataSource(Context context, BGRoute route) {
		leftArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.hito_left);
		rightArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.hito_right);
		icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.hito_azul);
		// The start marker reuses the hito_left drawable as its icon.
		mStartBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hito_left);
		mEndBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hito_fin);
		this.route = route;

	}

	@Override
	public List<Marker> getMarkers() {

		// A null route gives a null list rather than an empty one.
		if (route == null) {
			return null;
		}

		ArrayList<BGHito> hitos = route.getHitos();
		// Each call builds the list anew, so a second call does not repeat the markers.
		cachedMarkers.clear();

		// Needs at least one GPS location; get(0) on an empty list throws
		// IndexOutOfBoundsException.
		BGLocation loc = route.getGpx().getLocations().get(0);
		Marker startPoint = new IconMarker("Comienzo", loc.getLatitude(), loc.getLongitude(),
				Color.YELLOW, mStartBitmap);
		cachedMarkers.add(startPoint);
		
		// Markers are added in route order: start, then each hito, then the end.
		for (BGHito hito : hitos) {
			Marker next = new IconMarker(hito, Color.BLUE, icon);
			cachedMarkers.add(next);
		}

		loc = route.getGpx().getLastLocation();
		Marker endPoint = new IconMarker("Llegada", loc.getLatitude(), loc.getLongitude(),
				Color.YELLOW, mEndBitmap);
		cachedMarkers.add(endPoint);

		return cachedMarkers;
	}

}
