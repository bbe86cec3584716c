/*
 * Shows the text passed under "param_description" in the fragment's arguments in a single
 * TextView. A Flurry event is logged each time the fragment resumes. onClick switches to the route
 * list when the routes_layout_all view is clicked.
 */
package es.callarix.bikeandgo.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;

public class RoutesPagesDescriptionFragment extends ITabbedFragment implements View.OnClickListener {

	public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES_DETAILS;

	public static RoutesPagesDescriptionFragment newInstance(Bundle params) {
		RoutesPagesDescriptionFragment f = new RoutesPagesDescriptionFragment();

		// Fijamos los argumentos
		f.setArguments(params);

		return f;
	}

	@Override
	public BikeAndGoActivity.MainSections getSection() {
		return SECTION;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/* inflate the layout */
		View view = inflater.inflate(R.layout.route_inner_5, container, false);

		TextView t = (TextView) view.findViewById(R.id.textView1); 

		// getArguments() must be non-null here, so the fragment should be built through
		// newInstance with a Bundle.
		String description= getArguments().getString("param_description");

		t.setText(description); 

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_buscar_ruta_descripcion));
	}

	@Override
	public void onClick(View v) {

		// Only routes_layout_all is handled; it swaps in the route list with no extra parameters,
		// and clicks on other ids are ignored.
		switch(v.getId()){
		case R.id.routes_layout_all:
			swapFragments(BikeAndGoActivity.MainSections.ROUTES_LIST, null);
			break;

		}

	}
}
