/*
 * Shows one image full screen in a zoomable touch view, taken from either a remote URL or a local
 * file path passed in the launch extras. onCreate hands the chosen string to mRenderer, whose
 * render step loads a Bitmap, downloading remote images into a cache file first, and whose update
 * step sets it on the view. onDestroy recycles the view's image.
 */
package es.callarix.bikeandgo.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.bikeandgo.widgets.ViewDrawableTouch;
import es.callarix.http.imageloader.ViewRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class ImageViewActivity extends Activity {

	public final static String KEY_URL = "fileUrl";
	public final static String KEY_PATH = "filepath";
	/**
	 * One fixed file in the app's files directory; every downloaded image overwrites it before
	 * being decoded.
	 */
	protected File cachePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	cachePath = new File(getFilesDir(), "temp_image.jpg");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_view_activity);

        Bundle extras = getIntent().getExtras();

        ViewDrawableTouch img = (ViewDrawableTouch) findViewById(R.id.image_view_activity_img);
        // If both keys are present the URL is used; with neither, the view is left empty.
        if (extras!=null && extras.containsKey(KEY_URL)) {
        	String url = extras.getString(KEY_URL);
       		mRenderer.renderView(img, url);
        } else if (extras!=null && extras.containsKey(KEY_PATH)) {
        	String path = extras.getString(KEY_PATH);
       		mRenderer.renderView(img, path);
        }
    }

    private ViewRenderer<String,Bitmap> mRenderer = new ViewRenderer<String, Bitmap>(1,1,false,Thread.MIN_PRIORITY) {

    	@Override
    	protected Bitmap render(String from, int pass) {
    		Bitmap bitmap = null;
    		try {

    			// Any string starting with http, https included, is downloaded; everything else is
    			// read as a file path.
    			if (from.startsWith("http")) {
    				HttpEntity entity = Utils.fetch(from);
    				InputStream is = entity.getContent();
    				FileOutputStream fo = new FileOutputStream(cachePath);
    				Utils.CopyStream(is,fo);
    				entity.consumeContent();
    				bitmap = Utils.getBitmapSizedFromData(cachePath, -1, -1);
    			}
    			else {
    				File file = new File(from);
    				bitmap = Utils.getBitmapSizedFromData(file, -1, -1);
    			}

    		}
    		catch (Exception e) {
    			Log.d("goose","Error con URL="+from);
    			e.printStackTrace();
    		}
    		return bitmap;
    	}

    	@Override
    	protected void update(View view, Bitmap render, int pass) {

    		if (view instanceof ViewDrawableTouch && render != null) {
    			Log.d("goose", "IMAGE LOADED OK");
    			BitmapDrawable d = new BitmapDrawable(render);
				// Bounds are set to the bitmap's own pixel size.
				d.setBounds(0, 0, render.getWidth(), render.getHeight());
    			((ViewDrawableTouch)view).setImageDrawable(d);
    		}

    	}

    	@Override
    	protected void prepare(View view, String from, int immediatePassHint) {

    	}
    };
    
    @Override
    protected void onDestroy() {
    	ViewDrawableTouch img = (ViewDrawableTouch) findViewById(R.id.image_view_activity_img);
    	// Recycles the displayed image before the activity is torn down.
    	img.recycle();
    	super.onDestroy();
    }
}
