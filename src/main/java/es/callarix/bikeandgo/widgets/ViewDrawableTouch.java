/*
 * Shows a drawable that the user can pan with one finger and pinch-zoom with two. One matrix holds
 * the whole transform from drawable to view: fit() rebuilds it to fit and centre the drawable's
 * bounds whenever the drawable or the view size changes, the touch code posts translations and
 * scales onto it, and onDraw concatenates it before drawing. A refit drops any pan or zoom made so
 * far.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * View that draws a drawable at its bounds, first fitted and centred in the view; one finger
 * drags it and two fingers pinch-zoom it.
 */
public class ViewDrawableTouch extends View {

	private Drawable mDrawable;
	private final Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private float mLastX, mLastY;

	public ViewDrawableTouch(Context context) {
		super(context);
		init(context);
	}

	public ViewDrawableTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewDrawableTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Posting the scale after the current transform zooms about the pinch focus point
				// in view coordinates.
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				invalidate();
				return true;
			}
		});
	}

	/**
	 * The drawable's bounds must be set by the caller; they give the size it is fitted by.
	 */
	public void setImageDrawable(Drawable drawable) {
		mDrawable = drawable;
		fit();
		invalidate();
	}

	/**
	 * Frees the bitmap of a BitmapDrawable; the view shows nothing afterwards.
	 */
	public void recycle() {
		if (mDrawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// Dropped so that onDraw no longer draws the recycled bitmap.
		mDrawable = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		mMatrix.reset();
		// The reset runs first, so with no drawable or no size the matrix is left as identity.
		if (mDrawable == null || getWidth() == 0 || getHeight() == 0)
			return;
		Rect bounds = mDrawable.getBounds();
		if (bounds.width() == 0 || bounds.height() == 0)
			return;
		// Example: a 400x300 view and 800x400 bounds give min(0.5, 0.75) = 0.5, so the drawable is
		// drawn 400x200 and moved down by (300 - 200) / 2 = 50.
		float scale = Math.min((float) getWidth() / bounds.width(), (float) getHeight() / bounds.height());
		mMatrix.postTranslate(-bounds.left, -bounds.top);
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate((getWidth() - bounds.width() * scale) / 2f, (getHeight() - bounds.height() * scale) / 2f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDrawable != null) {
			canvas.save();
			canvas.concat(mMatrix);
			mDrawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on from the finger that stays down.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning pauses while a pinch runs, but the last point is still updated so the drag
			// does not jump when it resumes.
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				invalidate();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// Consuming every event keeps the move and pointer events of the gesture coming to this
		// view.
		return true;
	}
}
