/*
 * Stand-in for the augmented-reality library's PaintableIcon (an outside library that can't be
 * had here): a bitmap scaled to a size, painted centered on the canvas origin.
 */
package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class PaintableIcon {

	private final Bitmap bitmap;

	public PaintableIcon(Bitmap bitmap, int width, int height) {
		this.bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public void paint(Canvas canvas) {
		canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, null);
	}
}
