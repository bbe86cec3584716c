package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;

/**
 * MapView that tells its listeners when the map was panned or zoomed. Each time the map is drawn
 * its center and zoom level are compared with those of the last draw, and on a change every
 * listener hears the new and old values before the overlays are drawn.
 */
public class AdvancedMapView extends MapView {

	private final ArrayList<OnChangeListener> mChangeListeners = new ArrayList<OnChangeListener>();
	private GeoPoint mLastCenter;
	private int mLastZoom;

	public AdvancedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLastCenter = getMapCenter();
		mLastZoom = getZoomLevel();
	}

	public void addOnChangeListener(OnChangeListener listener) {
		mChangeListeners.add(listener);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		GeoPoint center = getMapCenter();
		int zoom = getZoomLevel();
		if (zoom != mLastZoom || center.getLatitudeE6() != mLastCenter.getLatitudeE6()
				|| center.getLongitudeE6() != mLastCenter.getLongitudeE6()) {
			for (OnChangeListener listener : mChangeListeners) {
				listener.onChange(this, center, mLastCenter, zoom, mLastZoom);
			}
			mLastCenter = center;
			mLastZoom = zoom;
		}
		super.dispatchDraw(canvas);
	}

	public interface OnChangeListener {
		public void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom);
	}
}
