/*
 * A plain view whose height follows its background image and whose bitmap background repeats
 * horizontally.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class CuadernoHead extends View {

	public CuadernoHead(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CuadernoHead(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CuadernoHead(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable d = getBackground();
		// With a background, the height is forced to the drawable's intrinsic height and the width
		// to the spec size. For example, a 480 wide spec and a 24 pixel bitmap measure 480 by 24.
		// Without a background, the default measurement stands.
		if(d!=null){
			int height = d.getIntrinsicHeight();
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
		
	}
	
	@Override
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
		if (d instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) d;
			bd.setTileModeX(Shader.TileMode.REPEAT);
		}
	}
}
