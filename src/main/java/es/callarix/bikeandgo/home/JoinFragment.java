/*
 * Builds the screen shown to a user who is not signed in. It picks one of three layouts from the
 * join_section argument and defaults to the profile layout. Its single button opens LoginActivity
 * through the hosting activity, so the login result goes to that activity's onActivityResult
 * rather than to this fragment.
 */
package es.callarix.bikeandgo.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;

public class JoinFragment extends ITabbedFragment {

	public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.JOIN;
	public static final String KEY_SECTION = "join_section";
	public static final int SECTION_PROFILE = 0;
	public static final int SECTION_ACTIVITY = 1;
	public static final int SECTION_GO = 2;
	private int mLoginSection = SECTION_PROFILE;

	@Override
	public BikeAndGoActivity.MainSections getSection() {
		return SECTION;
	}

	public int getLoginSection() {
		return mLoginSection;
	}

	public static Fragment newInstance(Bundle params) {
		Fragment fragment = new JoinFragment();
		fragment.setArguments(params);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Missing arguments or a missing key fall back to SECTION_PROFILE; getLoginSection reports
		// the argument's value only after the view has been created.
		mLoginSection = getArguments() != null
				&& getArguments().containsKey(KEY_SECTION) ? getArguments()
				.getInt(KEY_SECTION) : SECTION_PROFILE;
		// This default is kept only for a section value other than 0, 1 or 2.
		int layout = R.layout.home_layout;
		switch (mLoginSection) {
		case SECTION_PROFILE:
			layout = R.layout.no_login_perfil_layout;
			// Only the profile section records a tracking event.
			FlurryHelper.get().FlurryTrack(
					getString(R.string.flurry_mi_perfil_no_identificado));
			break;
		case SECTION_ACTIVITY:
			layout = R.layout.no_login_actividad_layout;
			break;
		case SECTION_GO:
			layout = R.layout.no_login_go_layout;
			break;
		}
		View view = inflater.inflate(layout, container, false);
		final View register = view
				.findViewById(R.id.button_accesss_or_create);
		// Each chosen layout must contain button_accesss_or_create, since the listener is attached
		// without a null check.
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("goose", "ONCLICK");
				Intent i = new Intent(getActivity(), LoginActivity.class);
				i.putExtra("flags", false);
				getActivity().startActivityForResult(i, ContextualFragmentActivity.REQUEST_LOGIN);
			}
		});
		return view;
	}

}
