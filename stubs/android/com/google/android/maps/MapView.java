/*
 * Stand-in for Google Maps v1's MapView (an outside library that can't be had here).
 * A plain map: no tiles, a background colour for the map or satellite mode, the overlays drawn
 * over it, a center and a zoom level. Its projection is linear in both axes: at zoom z the whole
 * world (360 degrees) is 256 * 2^z pixels wide. A tap is offered to the overlays from the top
 * one down, a drag moves the center, and the built-in zoom controls change the zoom.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int MAP_COLOR = 0xFFE8E4D8;
	private static final int SATELLITE_COLOR = 0xFF2E4A2E;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean streetView;
	private ZoomControls zoomControls;
	// A span asked for before the view had a size, applied once it has one.
	private int pendingLatSpanE6 = -1;
	private int pendingLonSpanE6 = -1;
	private final GestureDetector gestures;

	private final Projection projection = new Projection() {

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double scale = pixelsPerMicrodegree(zoom);
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) * scale);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) * scale);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double scale = pixelsPerMicrodegree(zoom);
			return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / scale),
					(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / scale));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(MAP_COLOR);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, MapView.this)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				setCenter(projection.fromPixels(Math.round(getWidth() / 2f + distanceX), Math.round(getHeight() / 2f + distanceY)));
				return true;
			}
		});
	}

	private static double pixelsPerMicrodegree(int zoom) {
		return 256.0 * (1 << zoom) / 360e6;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean on) {
		setBackgroundColor(on ? SATELLITE_COLOR : MAP_COLOR);
	}

	/** Kept as asked; the plain map has no street layer to show. */
	public void setStreetView(boolean on) {
		streetView = on;
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.zoomIn();
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.zoomOut();
				}
			});
			addView(zoomControls, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		}
		if (zoomControls != null) {
			zoomControls.setVisibility(on ? View.VISIBLE : View.GONE);
		}
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int zoomLevel) {
		// A zoom set after a span was asked for wins over that span.
		pendingLatSpanE6 = -1;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return zoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingLatSpanE6 = latSpanE6;
			pendingLonSpanE6 = lonSpanE6;
			return;
		}
		int z = MAX_ZOOM;
		while (z > MIN_ZOOM && (latSpanE6 * pixelsPerMicrodegree(z) > getHeight() || lonSpanE6 * pixelsPerMicrodegree(z) > getWidth())) {
			z--;
		}
		setZoom(z);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingLatSpanE6 >= 0 && w > 0 && h > 0) {
			zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}
}
