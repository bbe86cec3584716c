/*
 * TextView whose typeface is picked from four bundled font assets according to its
 * android:textStyle. The XML constructors read that style through this class's styleable into
 * mStyle before calling init, which loads the matching font; the code-only constructor keeps
 * mStyle at 0.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import es.callarix.bikeandgo.R;

public class RobotoTextView extends TextView {

    /**
     * The textStyle flag value: 1 is bold, 2 italic and 3 both, while 0 and any other value fall
     * through to the regular font.
     */
    private int mStyle;

    public RobotoTextView(Context context) {
        super(context);
        init(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
        mStyle = a.getInt(R.styleable.RobotoTextView_android_textStyle, 0);
        a.recycle();
        init(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
        mStyle = a.getInt(R.styleable.RobotoTextView_android_textStyle, 0);
        a.recycle();
        init(context);
    }



    /**
     * Does nothing in the layout editor preview; otherwise a new Typeface is created from assets
     * on each construction.
     */
    private void init(Context context) {
        if (!this.isInEditMode()) {
            Typeface font;

            switch (mStyle) {
                case 1: font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-Bold.ttf");break;
                case 2: font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-Italic.ttf");break;
                case 3: font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-BoldItalic.ttf");break;
                default : font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-Regular.ttf");
            }

            setTypeface(font);
        }
    }
}
