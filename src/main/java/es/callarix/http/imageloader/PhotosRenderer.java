/*
 * Loads pictures into views on low-priority threads. render gets each bitmap through a
 * BGBitmapCache, which tries memory, then a file cache, then the network, at the requested size.
 * prepare puts the target view into a loading state and update shows the result. PictureParams
 * describes one request by url, width, height and fade flag. A shared instance is looked up as a
 * context system service.
 */
package es.callarix.http.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import es.callarix.bikeandgo.widgets.LoadingImageView;

public class PhotosRenderer extends ViewRenderer<PhotosRenderer.PictureParams, Bitmap> {

    public static final String IMAGE_RENDERER_SERVICE = "com.telefonica.bikeandgo.pictures.renderer";

    /**
     * The given context is asked first, then its application context.
     */
    public static PhotosRenderer get(Context context) {
        PhotosRenderer renderer = (PhotosRenderer) context
                .getSystemService(IMAGE_RENDERER_SERVICE);
        
        // Something is wrong, ask for application context instance
        if (renderer == null)
            renderer = (PhotosRenderer) context
                .getApplicationContext().getSystemService(IMAGE_RENDERER_SERVICE);
        
        // Neither context provides the service, so callers fail fast instead of receiving null.
        if (renderer == null)
            throw new IllegalStateException("Image renderer not available");
        return renderer;
    }

    private BGBitmapCache mCache;

    private Context mContext;

    /**
     * threadCount, passes and mayInterruptIfRunning go to the base renderer unchanged, and the
     * threads run at Thread.MIN_PRIORITY. Each renderer owns its own cache with the default 4 MiB
     * limit.
     */
    public PhotosRenderer(Context context, int threadCount, int passes,
            boolean mayInterruptIfRunning) {
        super(threadCount, passes, mayInterruptIfRunning,
                Thread.MIN_PRIORITY);
        this.mContext = context;
        mCache = new BGBitmapCache();
    }

    @Override
    protected void prepare(View target, PictureParams request, int status) {
        if (target instanceof LoadingImageView)
            ((LoadingImageView) target).startLoading();
        else {
            target.clearAnimation();
            // A fading request hides the view here, and update makes it visible again once a
            // bitmap arrives.
            if (request.isFade())
                target.setVisibility(View.GONE);
        }
    }

    @Override
    protected Bitmap render(PictureParams request, int status) {
        // The url-only constructor passes width and height of -1 straight through to the cache.
        return mCache.getBitmap(mContext, request.getUrl(), request.getWidth(),
                request.getHeight());
    }

    @Override
    protected void update(View target, Bitmap result, int status) {
        // A plain ImageView also gets the platform fade-in animation, whatever its fade flag says.
        if (target instanceof ImageView) {
            ((ImageView) target).setImageBitmap(result);
            target.setVisibility(View.VISIBLE);
            Animation fade = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            target.startAnimation(fade);
        } else if (target instanceof LoadingImageView) {
            ((LoadingImageView) target).setImageBitmap(result);
            target.setVisibility(View.VISIBLE);
        }
    }

    public static class PictureParams {
        private int w, h;
        private String url;
        /**
         * Fading is on unless setFade(false) is called.
         */
        private boolean fade = true;

        public PictureParams(String url, int w, int h) {
            this.url = url;
            this.w = w;
            this.h = h;
        }

        public PictureParams(String url) {
            this(url, -1, -1);
        }

        /**
         * @return the w
         */
        public int getWidth() {
            return w;
        }

        /**
         * @param w
         *            the w to set
         */
        public void setWidth(int w) {
            this.w = w;
        }

        /**
         * @return the h
         */
        public int getHeight() {
            return h;
        }

        /**
         * @param h
         *            the h to set
         */
        public void setHeight(int h) {
            this.h = h;
        }

        /**
         * @return the url
         */
        public String getUrl() {
            return url;
        }

        /**
         * @param url
         *            the url to set
         */
        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public boolean equals(Object o) {
            boolean res = false;
            if (o instanceof PictureParams) {
                PictureParams p = (PictureParams) o;
                // Two requests are equal when url, width and height match, even if their fade
                // flags differ. This side's url must not be null.
                res = this.url.equals(p.url) && this.w == p.w && this.h == p.h;
            }
            return res;
        }

        /**
         * @return the fade
         */
        public boolean isFade() {
            return fade;
        }

        /**
         * @param fade
         *            the fade to set
         */
        public void setFade(boolean fade) {
            this.fade = fade;
        }
    }
}
