/*
 * Stand-in for the augmented-reality library's PaintablePosition (an outside library that can't
 * be had here): paints an icon centered at a screen point, turned and scaled.
 */
package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Canvas;

public class PaintablePosition {

	private PaintableIcon icon;
	private float x;
	private float y;
	private float rotation;
	private float scale;

	public PaintablePosition(PaintableIcon icon, float x, float y, float rotation, float scale) {
		set(icon, x, y, rotation, scale);
	}

	public void set(PaintableIcon icon, float x, float y, float rotation, float scale) {
		this.icon = icon;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.scale = scale;
	}

	public void paint(Canvas canvas) {
		canvas.save();
		canvas.translate(x, y);
		canvas.rotate(rotation);
		canvas.scale(scale, scale);
		icon.paint(canvas);
		canvas.restore();
	}
}
