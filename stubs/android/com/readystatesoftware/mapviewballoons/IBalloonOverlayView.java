/*
 * Stand-in for the map balloons library's balloon view (IBalloonOverlayView of the app's modified
 * mapviewballoons; an outside library not had here). A subclass puts its content into this view
 * in loadView and fills it from the item in setData; the bottom padding keeps the balloon above
 * the marker.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.OverlayItem;

public abstract class IBalloonOverlayView extends FrameLayout {

	public IBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		setPadding(0, 0, 0, balloonBottomOffset);
		loadView(LayoutInflater.from(context), this);
	}

	/** Inflates the balloon's content into parent (this view). */
	public abstract View loadView(LayoutInflater inflater, ViewGroup parent);

	/** The view whose click counts as a tap on the balloon. */
	public abstract View getClickRegion();

	/** The base balloon shows nothing of the item; subclasses fill their own fields. */
	public void setData(OverlayItem item) {
	}
}
