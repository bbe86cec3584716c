package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for numeric readouts (speed, distance): a monospace font keeps every digit the same
 * width, so the text does not shift as the value changes.
 */
public class DigitalTextView extends TextView {

	public DigitalTextView(Context context) {
		super(context);
		setFont();
	}

	public DigitalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont();
	}

	public DigitalTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont();
	}

	private void setFont() {
		setTypeface(Typeface.MONOSPACE);
	}
}
