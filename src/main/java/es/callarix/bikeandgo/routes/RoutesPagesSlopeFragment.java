/*
 * Shows the elevation page for the fixed route in RouteSingleton: maximum and minimum altitude,
 * total climb and total descent, each in whole metres, plus the elevation graph. onCreateView
 * inflates the layout, takes the route's GPX data and passes it to processLocations, logging how
 * long that call took. A fixed route must be set before the view is created.
 */
package es.callarix.bikeandgo.routes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.widgets.GraphView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class RoutesPagesSlopeFragment extends ITabbedFragment {
    public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES;

    /**
     * Shared formatter with no decimals and no grouping, so 1234.6 shows as 1235 and 12000 as
     * 12000 without separators.
     */
    private static final NumberFormat df;

    static {
        df = DecimalFormat.getInstance();
        df.setMaximumFractionDigits(0);
        df.setGroupingUsed(false);
    }

    private GraphView grafico;
    private BGGpx mCurrentGpx;
    private TextView altitudMaximaText;
    private TextView altitudMinimaText;
    private TextView desnivelSubidaText;
    private TextView desnivelBajadaText;
    private View mView;

    @Override
    public BikeAndGoActivity.MainSections getSection() {
        return SECTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.route_inner_3, container, false);

        mCurrentGpx = RouteSingleton.getInstance().getFixedRoute().getGpx();
        grafico = (GraphView)mView.findViewById(R.id.grafico);

        // Start time kept as a double; the log line subtracts it from the time after
        // processLocations to report milliseconds.
        double iTime = System.currentTimeMillis();

        processLocations(mCurrentGpx);

        Log.d("DEBUG", "Processing time = " + (System.currentTimeMillis() - iTime) + "ms");

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_buscar_ruta_desnivel));
    }

    /**
     * Needs mView and grafico, both set in onCreateView before this call; the text views are
     * looked up again on every call.
     */
    public void processLocations(BGGpx locs) {
        altitudMaximaText = (TextView)mView.findViewById(R.id.altitud_maxima_num);
        // A maximum altitude of Integer.MIN_VALUE is shown as 0 m; the minimum gets no such
        // substitution.
        altitudMaximaText.setText(df.format(locs.getAltitudMaxima() == Integer.MIN_VALUE ? 0:locs.getAltitudMaxima()) + " m");
        altitudMinimaText = (TextView)mView.findViewById(R.id.altitud_minima_num);
        altitudMinimaText.setText(df.format(locs.getAltitudMinima()) + " m");
        desnivelSubidaText = (TextView)mView.findViewById(R.id.desnivel_subida_num);
        // Climb and descent are shown without a sign, so a descent of -350.4 shows as 350 m.
        desnivelSubidaText.setText(df.format(Math.abs(locs.getDesnivelSubida())) + " m");
        desnivelBajadaText = (TextView)mView.findViewById(R.id.desnivel_bajada_num);
        desnivelBajadaText.setText(df.format(Math.abs(locs.getDesnivelBajada())) + " m");

        grafico.addPointsMultiple(locs);
    }
}
