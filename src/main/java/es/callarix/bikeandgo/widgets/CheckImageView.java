/*
 * An ImageView that flips a checked flag on every click and adds state_checked to its drawable
 * state while checked, so selector drawables can change image. It reports each change to an
 * optional listener. setChecked notifies the listener even when the value does not change.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckImageView extends ImageView implements Checkable,
		View.OnClickListener {

	private boolean checked;

	private final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	public CheckImageView(Context context) {
		this(context, null);
		init();
	}

	public CheckImageView(Context context, AttributeSet attr) {
		this(context, attr, 0);
		init();
	}

	public CheckImageView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init();
	}

	private void init() {
		setOnClickListener(this);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean check) {
		checked = check;
		dispatchCheckedChange(checked);
		refreshDrawableState();
		invalidate();
	}

	@Override
	public void toggle() {
		// As in setChecked, the listener is called before the drawable state is refreshed.
		checked = !checked;
		dispatchCheckedChange(checked);
		refreshDrawableState();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so mergeDrawableStates has room for state_checked.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	/**
	 * Holds at most one listener. A later call replaces it, and null turns notifications off.
	 */
	private OnCheckedChangeListener mListener;

	public interface OnCheckedChangeListener {

		public void onCheckedChanged(CheckImageView image, boolean checked);
	};

	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		mListener = onCheckedChangeListener;
	}

	private void dispatchCheckedChange(boolean isChecked) {
		if (mListener != null) {
			mListener.onCheckedChanged(this, isChecked);
		}
	}
	
	
	//ONCLICK
	@Override
	public void onClick(View view) {
		// Clicks toggle only while this view is its own click listener. Calling setOnClickListener
		// elsewhere replaces it and stops the toggling.
		toggle();
	}
}
