package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by swipe can be turned off, so that touches reach the current page.
 */
public class AdvancedViewPager extends ViewPager {

	private boolean swipe = true;

	public AdvancedViewPager(Context context) {
		super(context);
	}

	public AdvancedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipe(boolean swipe) {
		this.swipe = swipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While swiping is off the pager never takes the gesture from its pages.
		return swipe && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return swipe && super.onTouchEvent(event);
	}
}
