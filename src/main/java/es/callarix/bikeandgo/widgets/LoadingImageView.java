/*
 * Frame that shows an indeterminate spinner until a bitmap is supplied, then swaps the spinner for
 * the image with a fade-in. init stacks a hidden image view and a visible spinner container;
 * setImageBitmap and startLoading flip which of the two shows and request a new layout.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class LoadingImageView extends FrameLayout {

    protected ViewGroup mLoading;
    protected ImageView mImg;

    public LoadingImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingImageView(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context ctx) {
        mImg = new ImageView(ctx);
        mLoading = new FrameLayout(ctx);
        ProgressBar pb = new ProgressBar(ctx);
        pb.setIndeterminate(true);
        mLoading.addView(pb, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mImg.setVisibility(View.GONE);
        mImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mLoading.setVisibility(View.VISIBLE);
        // The image keeps its natural height, while the spinner box has a fixed height of 100
        // pixels, not dp, and is centred in the frame.
        addView(mImg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mLoading,new LayoutParams(LayoutParams.MATCH_PARENT, 100, Gravity.CENTER));
    }

    public void setImageBitmap(Bitmap bmp) {
        // A null bitmap is ignored and leaves the current state showing.
        if (bmp!=null) {
            Log.d("goose","loadingimageview setImageBitmap");
            mImg.setImageBitmap(bmp);
            mImg.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            mImg.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            requestLayout();
        }
    }

    /**
     * Returns to the spinner; the last bitmap stays set on mImg, only hidden.
     */
    public void startLoading() {
        mLoading.setVisibility(View.VISIBLE);
        mImg.setVisibility(View.GONE);
        requestLayout();
    }
}
