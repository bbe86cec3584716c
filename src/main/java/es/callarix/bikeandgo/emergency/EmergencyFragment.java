/*
 * Shows three emergency buttons and forwards each click to an EmergencyFragmentListener, which
 * EmergencyActivity passes in through setListener before showing the fragment. Clicks do nothing
 * while no listener is set. When the view is built, the current user's country id decides the call
 * button's label and whether the European Union note is shown.
 */
package es.callarix.bikeandgo.emergency;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.widgets.RobotoTextView;

public class EmergencyFragment extends Fragment {

	protected EmergencyFragmentListener mListener;
	protected BGUser user = null;
	
	/**
	 * Arguments may be null; each caller in EmergencyActivity passes null.
	 */
	public static Fragment newInstance(Bundle params) {
		EmergencyFragment fragment = new EmergencyFragment();
		fragment.setArguments(params);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.emergency_layout, container, false);

		View compassButton = v.findViewById(R.id.emergency_compass_button);
		compassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickCompass();
				}
			}
		});

		View lightButton = v.findViewById(R.id.emergency_light_button);
		lightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickLight();
				}
			}
		});

		View callButton = v.findViewById(R.id.emergency_call_button);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickCall();
				}

			}
		});
		
		View textViewUnionEuropea = v.findViewById(R.id.textViewUnionEuropea);
		
		// Para los usuarios de USA el teléfono de emergencia es el 911 y no el 112		
		user = DataModel.get(getActivity()).getCurrentUser();		
		// Id 61 relabels the call button with 911 and hides the textViewUnionEuropea note. Any
		// other id keeps the layout's label and shows the note. The cast needs the call button
		// view to be a RobotoTextView.
		if (user.getPaisId().intValue() == 61) { // 61 es el id de estados unidos
			((RobotoTextView)callButton).setText("Llamar al 911.");
			textViewUnionEuropea.setVisibility(View.GONE);
		} else {
			textViewUnionEuropea.setVisibility(View.VISIBLE);
		}

		return v;
	}

	public void setListener(EmergencyFragmentListener listener) {
		mListener = listener;
	}

	public interface EmergencyFragmentListener {
		public void onClickCompass();
		public void onClickLight();
		public void onClickCall();
	}
}
