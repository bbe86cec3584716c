/*
 * Stand-in for the map balloons library's BalloonItemizedOverlay (the app's modified
 * mapviewballoons; an outside library not had here). A tap on an item's marker opens a balloon
 * (the subclass's getView) over that item inside the MapView; a click on the balloon's click
 * region calls onBalloonTap with the item's index.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private final int balloonBottomOffset;
	private IBalloonOverlayView balloonView;
	private int currentIndex;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		this.balloonBottomOffset = defaultMarker.getBounds().height();
	}

	/** The balloon view; balloonBottomOffset is the marker's height. */
	public abstract IBalloonOverlayView getView(Context context, int balloonBottomOffset);

	/** @return true when the tap was handled. */
	protected boolean onBalloonTap(int index) {
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		super.onTap(index);
		currentIndex = index;
		if (balloonView == null) {
			balloonView = getView(mapView.getContext(), balloonBottomOffset);
			balloonView.getClickRegion().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(currentIndex);
				}
			});
			mapView.addView(balloonView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		balloonView.setData(getItem(index));
		balloonView.setVisibility(View.VISIBLE);
		mapView.invalidate();
		return true;
	}

	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// The open balloon follows its item as the map moves: bottom center on the item's point.
		if (balloonView != null && balloonView.getVisibility() == View.VISIBLE) {
			Point at = mapView.getProjection().toPixels(getItem(currentIndex).getPoint(), null);
			balloonView.setX(at.x - balloonView.getWidth() / 2f);
			balloonView.setY(at.y - balloonView.getHeight());
		}
	}
}
