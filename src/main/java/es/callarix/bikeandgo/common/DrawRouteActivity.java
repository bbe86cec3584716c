/*
 * Shows a map with the route being recorded as a blue line and, when RouteSingleton holds a fixed
 * route, that route as a gray line with its waypoint (hito) markers, plus the user's location.
 * onCreate picks the layout from the "route_preview" extra, builds the overlays and restores any
 * saved zoom. Callers feed recorded positions through the updateLocations overloads, which append
 * to RUNNING_OVERLAY and move it to the top of the overlay list. A
 * "trained_route_status_broadcast" receiver switches the camera mode through setFixedRouteStatus.
 * RutaOverlay caches the route as a screen-space Path and rebuilds it only when the view size or
 * zoom changes, otherwise shifting it and appending new segments.
 */
package es.callarix.bikeandgo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.IBalloonOverlayView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.routes.RoutesHitoDetailActivity;
import es.callarix.bikeandgo.widgets.AdvancedMapView;
import es.callarix.bikeandgo.widgets.BGBalloonOverlayView;

import java.util.ArrayList;

public class DrawRouteActivity extends MapActivity {
	/**
	 * Both are static, so the static nested RutaOverlay can reach them; its draw projects every
	 * point through mProjection.
	 */
	protected static AdvancedMapView mMapView;
	protected static Projection mProjection;
	protected boolean fullScreen;
	protected RadioGroup mMapModeRadioGroup;
	protected RadioButton mMapModeRadio;
	protected RadioButton mSatelliteRadio;
	protected MapController mMapController;
	/**
	 * Created empty in onCreate and registered only as a change listener there; it joins the
	 * overlay list on the first updateLocations call.
	 */
	protected RutaOverlay RUNNING_OVERLAY = null;
	private boolean routeDrawed = false;
	/**
	 * Bounding box of the fixed route in E6 units. It stays all zero when there is no fixed route
	 * or it has no locations, and setFixedRouteStatus case 0 reads that as nothing to fit.
	 */
	private int minLat;
	private int maxLat;
	private int minLon;
	private int maxLon;
	/**
	 * Set to false when the activity is opened with a "param_hito" extra, so a balloon tap returns
	 * the waypoint as the result instead of opening its detail screen.
	 */
	protected boolean navigable = true;
	/**
	 * Camera mode: -1 means none chosen, 0 fits the fixed route, 1 centers on its start, 2 follows
	 * the user's location. It becomes 0 when a fixed route exists and is otherwise changed only by
	 * the status broadcast.
	 */
	protected int currentZoomStatus = -1;
	private BGLocation start;
	private MyLocationOverlay USER_OVERLAY;
	private boolean preview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		routeDrawed = false;
		// Only the presence of the extra counts, not its value.
		preview = getIntent().hasExtra("route_preview");
		if (!preview) {
			setContentView(R.layout.running_inner_1);
			mMapView = (AdvancedMapView) findViewById(R.id.mapview);
		} else {
			setContentView(R.layout.route_map);
			mMapView = (AdvancedMapView) findViewById(R.id.mapview);
		}
		
		USER_OVERLAY = new CustomLocationOverlay(getApplication(), mMapView);
		USER_OVERLAY.enableMyLocation();
		mMapView.getOverlays().add(USER_OVERLAY);
		
		View zoomButton = findViewById(R.id.zoom_mapa);
		mMapView.setSatellite(false);
		mProjection = mMapView.getProjection();
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		RouteSingleton routeSingleton = RouteSingleton.getInstance();
		mMapModeRadioGroup = (RadioGroup) findViewById(R.id.mapViewModeRadioGroup);
		if (!preview) {
			mMapModeRadioGroup.setVisibility(View.GONE);
			// getMyLocation returns null before the first fix. In that case
			// CustomLocationOverlay.onLocationChanged centers the map later, while the mode is -1
			// or 2.
			GeoPoint myLoc = USER_OVERLAY.getMyLocation();
			if (myLoc != null) {
				centerRoute(myLoc.getLatitudeE6(), myLoc.getLongitudeE6());
			}
			// Fullscreen shows the map/satellite radio group and hides it otherwise, then
			// broadcasts the new state as a boolean extra under the same "fullscreen_switch" name.
			zoomButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					fullScreen = !fullScreen;
					if (mMapModeRadioGroup != null) {
						mMapModeRadioGroup.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
					}
					Intent i = new Intent("fullscreen_switch");
					i.putExtra("fullscreen_switch", fullScreen);
					sendBroadcast(i);
				}
			});
		} else {
			zoomButton.setVisibility(View.GONE);
		}
		mMapModeRadio = (RadioButton) findViewById(R.id.mapViewMapModeRadio);
		mSatelliteRadio = (RadioButton) findViewById(R.id.mapViewSatelliteModeRadio);
		// Runs for both layouts, so each layout must contain this radio group and both radio
		// buttons; otherwise findViewById returns null here.
		mMapModeRadioGroup.setOnCheckedChangeListener(switchMapViewListener);
		RUNNING_OVERLAY = new RutaOverlay(RutaOverlay.RouteType.TYPE_NEW, this);
		mMapView.addOnChangeListener(RUNNING_OVERLAY);
		//If route is selected, and has not finished, we display them both
		BGRoute route = routeSingleton.getFixedRoute();
		HitosItemized hitosOverlay = null;
		if (route != null) {
			BGGpx locations = route.getGpx();
			if (locations.hasLocations()) {
				maxLat = locations.getMaxLat();
				maxLon = locations.getMaxLon();
				minLat = locations.getMinLat();
				minLon = locations.getMinLon();
				zoomRoute(maxLat, maxLon, minLat, minLon);
			}
			// Set to 0 even when the GPX has no locations; setFixedRouteStatus(0) then finds
			// all-zero bounds and skips the zoom.
			currentZoomStatus = 0;
			start = locations.getFirstLocation();
			// The gray base line is added before the waypoint markers, so the markers draw on top
			// of it.
			RutaOverlay fixed = new RutaOverlay(locations.getLocations(), RutaOverlay.RouteType.TYPE_BASE, this);
			mMapView.getOverlays().add(fixed);
			mMapView.addOnChangeListener(fixed);
			hitosOverlay = new HitosItemized(getResources().getDrawable(R.drawable.icono_hitos), route.getHitos(), mMapView);
			mMapView.getOverlays().add(hitosOverlay);
			mMapView.invalidate();
		}
		// With a specific waypoint, focus is cleared first, then the map is centered on it at zoom
		// 18 and its balloon is opened by id through HitosItemized.onTap(BGHito).
		if (getIntent().hasExtra("param_hito")) {
			BGHito hito = (BGHito) getIntent().getExtras().get("param_hito");
			if (hitosOverlay != null) {
				hitosOverlay.setFocus(null);
			}
			// Degrees become E6 integers by multiplying by 1E6 and truncating, e.g. 40.4168
			// becomes 40416800.
			centerRoute((int) (hito.getLat() * 1E6), (int) (hito.getLon() * 1E6));
			if (hitosOverlay != null) {
				hitosOverlay.onTap(hito);
			}
			navigable = false;
		}
		//if zoom was changed, set it again.
		if (routeSingleton.getCurrentZoom() != -1) {
			setZoom(routeSingleton.getCurrentZoom());
		}
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(trStatusReceiver, new IntentFilter("trained_route_status_broadcast"));
	}
	
	protected boolean isRouteDisplayed() {
		return true;
	}
	
	/**
	 * setPoints appends every GPX location to the points already held, so passing the same GPX
	 * twice draws it twice. The loop then removes waypoint overlays and the running overlay
	 * itself, and re-adds only the running overlay at the end so it draws last, on top.
	 */
	public void updateLocations(BGGpx aGpx) {
		Log.d("DrawRouteActivity", "refreshLocations");
		if (aGpx.hasLocations()) {
			RutaOverlay newOverlay = RUNNING_OVERLAY;
			newOverlay.setPoints(aGpx.getLocations());
			Log.d("DrawRouteActivity", "Adding/updating current route overlay!");
			int overlaysSize = mMapView.getOverlays().size();
			// Iterating from the end keeps the indices still to be visited valid after each
			// remove.
			for (int i = overlaysSize -1; i >= 0; i--) {
				if (mMapView.getOverlays().get(i) instanceof HitosItemized) {
					mMapView.getOverlays().remove(i);
				} else if (mMapView.getOverlays().get(i) == newOverlay) {
					mMapView.getOverlays().remove(i);
				}
			}
			mMapView.getOverlays().add(newOverlay);
			Log.d("DrawRouteActivity", "MapView overlays num=" + mMapView.getOverlays().size());
		}
		mMapView.invalidate();
	}
	/**
	 * Appends one recorded point and, as the GPX overload does, removes waypoint overlays and
	 * moves the running overlay to the top.
	 */
	public  void updateLocations(BGLocation aPunto) {
		Log.d("DrawRouteActivity", "refreshLocations");
		RutaOverlay newOverlay = RUNNING_OVERLAY;
		newOverlay.addPoint(aPunto);
		Log.d("DrawRouteActivity", "Adding/updating current route overlay!");
		int overlaysSize = mMapView.getOverlays().size();
		for (int i = overlaysSize -1; i >= 0; i--) {
			if (mMapView.getOverlays().get(i) instanceof HitosItemized) {
				mMapView.getOverlays().remove(i);
			} else if (mMapView.getOverlays().get(i) == newOverlay) {
				mMapView.getOverlays().remove(i);
			}
		}
		mMapView.getOverlays().add(newOverlay);
		Log.d("DrawRouteActivity", "MapView overlays num=" + mMapView.getOverlays().size());
		// A zoom of -1 keeps the current zoom and only pans.
		if (currentZoomStatus == -1) { //I already have a location, I should center to it, if there wasn't a center already computed
			centerRoute(aPunto.getLatitudeE6(), aPunto.getLongitudeE6(), -1);
		} 
		
		mMapView.invalidate();
	}
		
/**
 * Drops every existing shadow overlay and adds a new one holding a single marker at aPunto, so at
 * most one shadow marker is shown.
 */
public void updateLocationSombra(BGLocation aPunto) {		
		
			
		
		int NumeroDeCapas = mMapView.getOverlays().size();
		for (int i = NumeroDeCapas - 1; i >= 0; i--) {
			if (mMapView.getOverlays().get(i) instanceof SombrasItemized) {
				mMapView.getOverlays().remove(i);
			}
		}
		SombrasItemized sombrasOverlay = new SombrasItemized(
				getResources().getDrawable(R.drawable.sombra), aPunto,
				mMapView);
		
		mMapView.getOverlays().add(sombrasOverlay);
		
			
		}
	
	protected void centerRoute(int aLatitude, int aLongitude) {
		centerRoute(aLatitude, aLongitude, 18);
	}
	
	/**
	 * Posted to the map view's message queue, so it runs after the current UI work, such as the
	 * rest of onCreate. A zoom of 0 or less leaves the zoom unchanged.
	 */
	private void centerRoute(final int aLatitude, final int aLongitude, final int zoom) {
		mMapView.post(new Runnable() {
			
			public void run() {
				if (zoom > 0) {
					mMapController.setZoom(zoom);
				}
				mMapController.animateTo(new GeoPoint(aLatitude, aLongitude));
			}
		});
	}
	
	/**
	 * Fits the span, then pans to the box's midpoint, e.g. latitudes 40000000..40010000 give a
	 * span of 10000 and a center of 40005000.
	 */
	private void zoomRoute(int aMaxLat, int aMaxLon, int aMinLat, int aMinLon) {
		mMapController.zoomToSpan(Math.abs(aMaxLat - aMinLat), Math.abs(aMaxLon - aMinLon));
		mMapController.animateTo(new GeoPoint((aMaxLat + aMinLat) / 2, (aMaxLon + aMinLon) / 2));
	}
	
	private void setZoom(int aZoom) {
		mMapController.setZoom(aZoom);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.invalidate();
		}
		// After coming back, pans to the last recorded point without changing the zoom.
		if (RUNNING_OVERLAY.hasPoints()) {
			GeoPoint aPunto = RUNNING_OVERLAY.gpoints.get(RUNNING_OVERLAY.gpoints.size() -1);
			centerRoute(aPunto.getLatitudeE6(), aPunto.getLongitudeE6(), -1);
		}
		if (USER_OVERLAY != null) {
			USER_OVERLAY.enableMyLocation();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop while paused and onResume turns them back on.
		if (USER_OVERLAY != null) {
			USER_OVERLAY.disableMyLocation();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(trStatusReceiver);
	}
	
	private BroadcastReceiver trStatusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "trained" extra yields -1, which only stores the value and moves nothing.
			setFixedRouteStatus(intent.getIntExtra("trained", -1));
		}
	};

	/**
	 * Stores the mode and moves the camera once for it. 0 fits the fixed route's box, 1 centers on
	 * its first location, 2 centers on the user's last fix, each at zoom 18 where centering; any
	 * other value only stores.
	 */
	protected void setFixedRouteStatus(int newStatus) {
		currentZoomStatus = newStatus;
		switch (currentZoomStatus) {
		case 0:
			if (!(maxLat == 0 && maxLon == 0 && minLat == 0 && minLon == 0)) {
				zoomRoute(maxLat, maxLon, minLat, minLon);
			}
			break;
		case 1:
			if (start != null) {
				centerRoute(start.getLatitudeE6(), start.getLongitudeE6());
			}
			
			break;
		case 2:
			GeoPoint lastLoc = USER_OVERLAY.getMyLocation();
			if (lastLoc != null) {
				centerRoute(lastLoc.getLatitudeE6(), lastLoc.getLongitudeE6());
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * Follows location fixes only while nothing has been recorded yet and the mode is -1 or 2,
	 * centering at zoom 18 each time.
	 */
	public class CustomLocationOverlay extends MyLocationOverlay {
		public CustomLocationOverlay(Context context, MapView mapView) {
			super(context, mapView);
		}

		public synchronized void onLocationChanged(Location loc) {
			super.onLocationChanged(loc);
			if (RUNNING_OVERLAY != null && !RUNNING_OVERLAY.hasPoints() && mMapView != null &&(currentZoomStatus == 2 || currentZoomStatus == -1)) {
				centerRoute((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
			}	
		}
	}
	
// Capa de las sombras

	public class SombrasItemized extends BalloonItemizedOverlay<OverlayItem> {
		/**
		 * The single position this overlay shows; createItem converts it to E6 on each call.
		 */
		BGLocation puntoSombra;
		public SombrasItemized(Drawable marker, BGLocation puntoSombra_, MapView mapView) {
			super(boundCenterBottom(marker), mapView);
			puntoSombra = puntoSombra_;
			populate();
		}

		@Override
		public IBalloonOverlayView getView(Context context, int id) {
			return new BGBalloonOverlayView(context, id + 10);
		}
		
		@Override
		protected OverlayItem createItem(int index) {
			GeoPoint gPoint = new GeoPoint((int)(puntoSombra.getLatitude() * 1E6), (int)(puntoSombra.getLongitude() * 1E6));
			return new OverlayItem(gPoint, "Titulo", "Descripcion");
		}

		/**
		 * Fixed at 1, so populate builds exactly one item, from puntoSombra.
		 */
		public int size() {
			return 1;
		}
		
		

	}

	
	
	//Fin de Sombras

	
	public class HitosItemized extends BalloonItemizedOverlay<OverlayItem> {

		/**
		 * Item i is the waypoint at index i, since size and createItem both read this list.
		 */
		private ArrayList<BGHito> hitos;

		public HitosItemized(Drawable marker, ArrayList<BGHito> hitos_, MapView mapView) {
			super(boundCenterBottom(marker), mapView);
			hitos = hitos_;
			// populate calls size and createItem, so it must run after hitos is assigned.
			populate();
		}

		/**
		 * Finds the first waypoint with an equal id and opens its balloon; if none matches,
		 * nothing happens.
		 */
		public void onTap(BGHito aHito) {
			for (int i = 0; i < hitos.size(); i++) {
				if (hitos.get(i).getId().equals(aHito.getId())) {
					super.onTap(i);
					break;
				}
		}
		}
	
		@Override
		public IBalloonOverlayView getView(Context context, int id) {
			return new BGBalloonOverlayView(context, id + 10);
		}

		@Override
		protected boolean onBalloonTap(int index) {
			// Navigable maps open the waypoint detail in preview mode. Otherwise the waypoint goes
			// back to the caller as an OK result and this activity finishes.
			if (navigable) {
				Intent i = new Intent(DrawRouteActivity.this, RoutesHitoDetailActivity.class);
				i.putExtra("route_preview", true);
				i.putExtra("param_hito", hitos.get(index));
				startActivity(i);
			} else {
				Intent i = new Intent();
				i.putExtra("param_hito", hitos.get(index));
				setResult(RESULT_OK, i);
				finish();
			}
			return true;
		}
		
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// Any map tap first closes the open balloon, then the base class handles item hits.
			hideBalloon();
			return super.onTap(p, mapView);
		}

		@Override
		protected OverlayItem createItem(int i) {
			BGHito hito = hitos.get(i);
			GeoPoint gPoint = new GeoPoint((int)(hito.getLat() * 1E6), (int)(hito.getLon() * 1E6));
			return new OverlayItem(gPoint, hito.getTitulo(), hito.getDescripcion());
		}

		public int size() {
			return hitos.size();
		}
	}
	
	/**
	 * Draws one route as a polyline, with start and end icons, and tracks map changes through
	 * AdvancedMapView callbacks.
	 */
	private static class RutaOverlay extends Overlay implements AdvancedMapView.OnChangeListener{
		
		private static final int NORMAL_STROKE_WIDTH = 8;
		/**
		 * The base route is 2 px wider than the new route and is drawn in gray rather than blue.
		 */
		private static final int BASE_STROKE_WIDTH = NORMAL_STROKE_WIDTH + 2;
		private final RectF intersectionRect = new RectF();
		private final Path routePath = new Path();
		private final Path auxPath = new Path();
		//Temp vars for creating new Screen points
		private Point p2 = new Point();
		private Point p1 = new Point();
		//values to check if canvas width has changed
		private int lastCanvasWidth = 0;
		private int lastCanvasHeight = 0;
		private int lastCanvasZoom = 0;
		//Temp vars for reusing new geopoints
		private GeoPoint gP1 = null;
		private GeoPoint gP2 = null;
		//If we have to draw every point, just calculate new lines when more points are available
		private int lastPointsLength = -1;

		protected ArrayList<GeoPoint> gpoints;
		private final Paint mPaint;
		private boolean mZoomChanged = true;
		private boolean mZooming = true;
		private RouteType mRouteType;
		private GeoPoint mCurrentCenter;
		private final int PIXEL_THRESHOLD;
		private Context mContext;
		private Bitmap mStartBitmap;
		private Bitmap mEndBitmap;
		public RutaOverlay(ArrayList<BGLocation> points, RouteType routeType, Context context) {
			gpoints = new ArrayList<GeoPoint>(points.size());
			mRouteType = routeType;
			setPoints(points);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			PIXEL_THRESHOLD = 2;
			if (mRouteType.equals(RouteType.TYPE_NEW)) { //The new route is blue and selected
				mPaint.setStrokeWidth(NORMAL_STROKE_WIDTH);
				mPaint.setColor(Color.BLUE);
			} else {
				mPaint.setStrokeWidth(BASE_STROKE_WIDTH);
				mPaint.setColor(Color.GRAY);
			}
			mContext = context;
			mStartBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.hito_left);
			mEndBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.hito_fin);
		}
		
		/**
		 * A zoom change raises both zoom flags. Every change, pan or zoom, saves the zoom in
		 * RouteSingleton and logs an analytics event.
		 */
		public void onChange(MapView view, GeoPoint newCenter,
				GeoPoint oldCenter, int newZoom, int oldZoom) {
			if (newZoom != oldZoom) {
				mZooming = true;
				mZoomChanged = true;
			} else {
				mZooming = false;
			}
			RouteSingleton.getInstance().setCurrentZoom(newZoom);
			FlurryHelper.get().FlurryTrack(mContext.getString(R.string.flurry_go_nueva_ruta_mapa_ampliar_mapa));
		}
		
		public void setZooming() {
			mZooming = true;
			mZoomChanged = true;
		}

		public boolean hasPoints() {
			return gpoints != null && gpoints.size() > 0;
		}

		public RutaOverlay(RouteType routeType, Context context) {
			this(new ArrayList<BGLocation>(), routeType, context);
		}

		public void setPoints(ArrayList<BGLocation> points) {
			for (BGLocation loc : points) {
				gpoints.add(loc.toGeoPoint());
			}
		}
		public void addPoint(BGLocation aLocation) {
			gpoints.add(aLocation.toGeoPoint());
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			boolean recalculate = false;
			if (mapView.getWidth() != lastCanvasWidth) {
				lastCanvasWidth = mapView.getWidth();
				recalculate = true;
			}
			
			if (mapView.getHeight() != lastCanvasHeight) {
				lastCanvasHeight = mapView.getHeight();
				recalculate = true;
			}
			if (gpoints != null && gpoints.size() > 0) {
				//Measure the pixel distance between two fixed latitudes to detect zoom changes
				GeoPoint gpnt1 = new GeoPoint(40000000, 00000000);
			    GeoPoint gpnt2 = new GeoPoint(-40000000, 0000000);
			    
			    Point pnt1 = new Point(0,0);
			    Point pnt2 = new Point(0,0);
			    mProjection.toPixels(gpnt1, pnt1);
			    mProjection.toPixels(gpnt2, pnt2);
			    
			    int newZoom = pnt2.y-pnt1.y;
			    
			    if (newZoom > lastCanvasZoom + 10 || newZoom < lastCanvasZoom - 10) {
			    	lastCanvasZoom = newZoom;
			    	recalculate = true;
			    }
			}

			GeoPoint temp = mapView.getMapCenter();
			if (recalculate) {
				mCurrentCenter = temp;
				routePath.reset();
				//Screen bounds with a margin
				RectF docRectF = new RectF(0,0,mMapView.getWidth(),mMapView.getHeight());
				docRectF.inset(-50, -50);
				boolean projectToNew = true;
				int size = gpoints.size();
				// Each step adds the segment from point i-1 to point i. Only the first step
				// projects both ends; later steps reuse the last end point, so one point yields no
				// segment.
				for (int i = 1; i < size ; i++) {
					//Get geopoints
					gP1 = gpoints.get(i);
					gP2 = gpoints.get(i - 1);
					//Get screen points if necessary
					if (projectToNew) {
						mProjection.toPixels(gP2, p2);
						projectToNew = false;
					} else { //reuse previous point
						// Copied, because p1 is overwritten by the next toPixels call.
						p2 = new Point(p1.x, p1.y);
					}
					mProjection.toPixels(gP1, p1);
					
					routePath.moveTo(p2.x, p2.y);
					routePath.lineTo(p1.x, p1.y);
				}
				lastPointsLength = gpoints.size();
			} else {
				//Move the path
				mProjection.toPixels(temp, p1);
				mProjection.toPixels(mCurrentCenter, p2);
				routePath.offset(p2.x - p1.x, p2.y - p1.y);
				if (lastPointsLength >= 0 && lastPointsLength != gpoints.size()) {
					int size = gpoints.size();
					boolean projectToNew = true;
					// Adds only the new segments, e.g. 5 drawn points growing to 7 adds 4→5 and
					// 5→6.
					for (int i = lastPointsLength ; i < size ; i++) {
						//Get geopoints
						gP1 = gpoints.get(i);
						gP2 = gpoints.get(i - 1);
						//Get screen points if necessary
						if (projectToNew) {
							mProjection.toPixels(gP2, p2);
							projectToNew = false;
						} else { //reuse previous point
							p2 = new Point(p1.x, p1.y);
						}
						mProjection.toPixels(gP1, p1);
						routePath.moveTo(p2.x, p2.y);
						routePath.lineTo(p1.x, p1.y);
					}
				}
				mCurrentCenter = temp;
				lastPointsLength = gpoints.size();
			}
			canvas.drawPath(routePath, mPaint);
			// Flags are projected afresh on every draw, apart from the cached path.
			drawStarAndEndFlag(canvas);
			super.draw(canvas, mapView, shadow);
		}
		
		private void drawStarAndEndFlag(Canvas canvas) {
			// Needs at least two points. The start icon is always drawn and the end icon only on
			// the base route, each centered on its point.
			if (gpoints != null && gpoints.size() > 1) {
				GeoPoint gp1 = gpoints.get(0);
				GeoPoint gp2 = gpoints.get(gpoints.size() - 1);
				mProjection.toPixels(gp1, this.p1);
				mProjection.toPixels(gp2, this.p2);
				
				if (mStartBitmap != null) {
					canvas.drawBitmap(mStartBitmap, p1.x - mStartBitmap.getWidth() / 2, p1.y - mStartBitmap.getHeight() / 2, mPaint);
				}
				
				if (mEndBitmap != null && !mRouteType.equals(RouteType.TYPE_NEW)) {
					canvas.drawBitmap(mEndBitmap, p2.x - mEndBitmap.getWidth() / 2, p2.y - mEndBitmap.getHeight() / 2, mPaint);
				}
				
			}
		}

		private enum RouteType {
			TYPE_NEW, TYPE_BASE 
		}
	}
	
	private RadioGroup.OnCheckedChangeListener switchMapViewListener = new RadioGroup.OnCheckedChangeListener() {
		
		// The map radio turns satellite off and the satellite radio turns it on; both branches set
		// street view on.
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == mMapModeRadio.getId()) {
				mMapView.setSatellite(false);
				mMapView.setStreetView(true);
			} else if (checkedId == mSatelliteRadio.getId()){
				mMapView.setStreetView(true);
				mMapView.setSatellite(true);
			}
		}
	};
}
