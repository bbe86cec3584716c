/*
 * TextView that replaces its typeface with a bold headline font from the app's assets in every
 * constructor.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MovistarTeamHeadTextView extends TextView {


	public MovistarTeamHeadTextView(Context context) {
		super(context);
		setFont(context);
	}
	
	public MovistarTeamHeadTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(context);
	}
	
	public MovistarTeamHeadTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont(context);
	}
	

	/**
	 * Skipped in the layout editor preview; each instance loads its own Typeface from the asset
	 * file.
	 */
	private void setFont(Context context) {
		if (!this.isInEditMode()) {
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/MovistarHeadlineBold.ttf");
			setTypeface(font);
		}
	}


}
