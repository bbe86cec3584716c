package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Digital clock of the ride screen. Unlike android.widget.DigitalClock it does not tick by itself:
 * it shows the elapsed time given to it with setText ("00:00:00").
 */
public class CustomDigitalClock extends DigitalTextView {

	public CustomDigitalClock(Context context) {
		super(context);
	}

	public CustomDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomDigitalClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
