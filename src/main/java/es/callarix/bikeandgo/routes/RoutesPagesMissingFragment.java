/*
 * Fills a route-details page with an inflated layout painted yellow, with no route data and no
 * listeners.
 */
package es.callarix.bikeandgo.routes;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;

public class RoutesPagesMissingFragment extends ITabbedFragment {
    public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES_DETAILS;

    /**
     * Attaches the given bundle as the fragment's arguments, which survive recreation by the
     * framework; nothing in this class reads them.
     */
    public static RoutesPagesMissingFragment newInstance(Bundle params) {
        RoutesPagesMissingFragment frag = new RoutesPagesMissingFragment();
        frag.setArguments(params);

        return frag;
    }

    @Override
    public BikeAndGoActivity.MainSections getSection() {
        return SECTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aaaaa_temporal_layout, container, false);
        // The colour is set in code on the root view, over whatever background the layout
        // declares.
        view.setBackgroundColor(Color.YELLOW);

        return view;
    }
}
