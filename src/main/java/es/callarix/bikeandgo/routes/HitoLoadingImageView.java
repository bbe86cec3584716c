/*
 * Loading image view whose init builds its own children: an image scaled to fit, capped at 220 dp
 * tall, and a centred indeterminate progress spinner. The image starts hidden and the spinner
 * starts visible.
 */
package es.callarix.bikeandgo.routes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import es.callarix.bikeandgo.widgets.LoadingImageView;

public class HitoLoadingImageView extends LoadingImageView {

	public HitoLoadingImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public HitoLoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HitoLoadingImageView(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		// Density turns the 220 dp cap into pixels. At a density of 2.0 this gives 440 px.
		float scale = getResources().getDisplayMetrics().density;
		int maxHeight = (int) (220 * scale);
		
		// mImg and mLoading are inherited fields, and this override fills them in place of the
		// parent's own versions.
		mImg = new ImageView(context);
		mLoading = new FrameLayout(context);
		
		ProgressBar pb = new ProgressBar(context);
		pb.setIndeterminate(true);
		mLoading.addView(pb 
						, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT
								, FrameLayout.LayoutParams.WRAP_CONTENT
								, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
		
		mImg.setVisibility(GONE);
		
		mImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Bounds are adjusted to the drawable's aspect ratio, so the max height actually limits
		// the view's size.
		mImg.setAdjustViewBounds(true);
		mImg.setMaxHeight(maxHeight);
		
		mLoading.setVisibility(VISIBLE);
		addView(mImg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT
								, FrameLayout.LayoutParams.WRAP_CONTENT));
		// The spinner frame is added after the image, so it is drawn on top. Its height of 100 is
		// in raw pixels and is not scaled by density.
		addView(mLoading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
									, 100
									, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
	}
}
