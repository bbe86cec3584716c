/*
 * Base for tab fragments that ask their hosting activity to switch sections; the host becomes the
 * swap listener only if it implements OnSwapFragmentsListener.
 */
package es.callarix.bikeandgo.interfaces;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import es.callarix.bikeandgo.BikeAndGoActivity;

public abstract class ITabbedFragment extends Fragment {
	private OnSwapFragmentsListener mListener;

	public interface OnSwapFragmentsListener {
		public void swap(BikeAndGoActivity.MainSections id, Bundle parms);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof OnSwapFragmentsListener) {
			mListener = (OnSwapFragmentsListener) getActivity();
		}
	}

	/**
	 * Does nothing until onActivityCreated has found a listener, so calls made before that, or
	 * under a host that does not implement the interface, are dropped.
	 */
	public void swapFragments(BikeAndGoActivity.MainSections id, Bundle parms) {
		if (mListener != null) {
			mListener.swap(id, parms);
		}
	}

	public abstract BikeAndGoActivity.MainSections getSection();
}
