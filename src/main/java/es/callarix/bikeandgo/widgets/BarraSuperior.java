/*
 * A LinearLayout whose bitmap background repeats sideways and is clamped vertically, so one narrow
 * bitmap can span any bar width.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BarraSuperior extends LinearLayout {

	public BarraSuperior(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BarraSuperior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarraSuperior(Context context) {
		super(context);
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
		// Only BitmapDrawable has tile modes, so other drawables are kept as given. CLAMP repeats
		// the edge pixels if the bar is taller than the bitmap.
		if (d instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) d;
			bd.setTileModeX(Shader.TileMode.REPEAT);
			bd.setTileModeY(Shader.TileMode.CLAMP);
		}
	}
}
