package es.callarix.bikeandgo;

import android.app.Application;
import android.content.Context;

import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.utils.UploadPool;
import es.callarix.http.imageloader.PhotosRenderer;

/**
 * Holds the app-wide DataModel, UploadPool and PhotosRenderer, handed out through
 * getSystemService under their service names (see DataModel.get, UploadPool.get and
 * PhotosRenderer.get). Each one is created on its first request.
 */
public class BikeAndGoApplication extends Application {

	private DataModel mDataModel;
	private UploadPool mUploadPool;
	private PhotosRenderer mPhotosRenderer;

	@Override
	public Object getSystemService(String name) {
		if (DataModel.DATA_MODEL_SERVICE.equals(name)) {
			synchronized (this) {
				if (mDataModel == null) {
					mDataModel = new DataModel(this);
				}
				return mDataModel;
			}
		} else if (UploadPool.UPLOAD_POOL_SERVICE.equals(name)) {
			synchronized (this) {
				// The pool posts its events to a Handler, so it is created on the thread asking for
				// it first, normally the main thread.
				if (mUploadPool == null) {
					mUploadPool = new UploadPool();
				}
				return mUploadPool;
			}
		} else if (PhotosRenderer.IMAGE_RENDERER_SERVICE.equals(name)) {
			synchronized (this) {
				if (mPhotosRenderer == null) {
					mPhotosRenderer = new PhotosRenderer(this, 2, 1, false);
				}
				return mPhotosRenderer;
			}
		}
		return super.getSystemService(name);
	}

	/**
	 * Cancels the jobs of the current upload pool and drops it, so the next UploadPool.get builds
	 * a new, empty one (used when the session is closed).
	 */
	public static void removeUploadPool(Context context) {
		BikeAndGoApplication app = (BikeAndGoApplication) context.getApplicationContext();
		synchronized (app) {
			if (app.mUploadPool != null) {
				app.mUploadPool.reset();
				app.mUploadPool = null;
			}
		}
	}

}
