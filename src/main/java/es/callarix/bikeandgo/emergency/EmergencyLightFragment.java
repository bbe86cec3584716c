/*
 * Turns the phone into a light. On resume it sets the camera flash to torch mode and raises the
 * window brightness to full. On pause it turns the flash off, releases the camera and restores the
 * earlier brightness. The torch is switched on together with a started preview, whose display is
 * the layout's SurfaceView. The SurfaceHolder callbacks attach the preview display again once the
 * surface exists.
 */
package es.callarix.bikeandgo.emergency;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import es.callarix.bikeandgo.R;

import java.io.IOException;

public class EmergencyLightFragment extends Fragment implements
SurfaceHolder.Callback{
	private Camera mCamera;
	float mPreviousBrightness;
	private SurfaceView preview;
	private SurfaceHolder mHolder;

	public static Fragment newInstance(Bundle params) {
		EmergencyLightFragment fragment = new EmergencyLightFragment();
		fragment.setArguments(params);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.emergency_light, container, false);

		preview = (SurfaceView) v.findViewById(R.id.flash_surface_view);
		mHolder = preview.getHolder();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		ledon();
		Window window = getActivity().getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The window default is -1, meaning no override, which also passes this test, so each
		// resume reads it again until a positive value is kept. Restoring -1 in onPause hands
		// brightness back to the system setting.
		if (mPreviousBrightness <= 0) {
			mPreviousBrightness = lp.screenBrightness;
		}
		// 1.0f is full brightness and overrides the system level only for this window while the
		// fragment is resumed.
		lp.screenBrightness = 1.0f;
		window.setAttributes(lp);
	}

	@Override
	public void onPause() {
		super.onPause();
		ledoff();
		Window window = getActivity().getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.screenBrightness = mPreviousBrightness;
		window.setAttributes(lp);
	}

	void ledon() {		
		PackageManager pm = getActivity().getPackageManager();

		// if device support camera?
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) 
				&& pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			// on
			mCamera = Camera.open();
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			mCamera.setParameters(params);
			mCamera.startPreview();

			try {                
				// The callback is added after the preview starts; if the surface is not ready yet,
				// surfaceCreated sets the preview display again when it is.
				mHolder.addCallback(this);
				mCamera.setPreviewDisplay(mHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void ledoff() {
		PackageManager pm = getActivity().getPackageManager();

		// if device support camera?
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) 
				&& pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			// off
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(params);
			mCamera.stopPreview();
			mCamera.release();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
	}
}
