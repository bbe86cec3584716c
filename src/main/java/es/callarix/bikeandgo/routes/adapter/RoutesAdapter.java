/*
 * Shows route summaries in routes_list_layout_row rows: name, length, distance from the device,
 * bike type, origin province, update date, a type icon and a like count. The constructor loads the
 * bike id and label resource arrays and picks one last known location from the GPS and network
 * providers. getView measures each route's centre against that single location, so distances
 * reflect where the device was when the adapter was built.
 */
package es.callarix.bikeandgo.routes.adapter;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.bikeandgo.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class RoutesAdapter extends FilteredArrayAdapter<BGRoute> {
    private CharSequence[] provincias;
    private int[] provincias_ids;
    private CharSequence[] bikes;
    private int[] bikes_ids;
    /**
     * Stays null when neither provider has a last known location, in which case getView does not
     * set the distance text.
     */
    private Location bestLoc;
    /**
     * Formats updated_at as day, full month name and four-digit year in the default locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");

    public RoutesAdapter(Context context) {
        super(context, R.layout.routes_list_layout_row, R.id.go_layout_routelist_route_text_title);

        provincias_ids = context.getResources().getIntArray(R.array.provincia_ids);
        provincias = context.getResources().getTextArray(R.array.provincia_values);
        bikes_ids = context.getResources().getIntArray(R.array.bicis_ids);
        bikes = context.getResources().getTextArray(R.array.bicis_values);

	
		LocationManager locationMgr = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		Location gpsloc = locationMgr
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location netloc = locationMgr
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Entered only when at least one provider returned a location. Utils.isBetterLocation
		// decides between the two, and the GPS reading is kept whenever it does not prefer the
		// network one.
		if (gpsloc != null || netloc != null) {
			if (Utils.isBetterLocation(netloc, gpsloc)) {
				bestLoc = netloc;
			} else {
				bestLoc = gpsloc;
			}
		}
	}
	

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        view = super.getView(pos, view, viewGroup);
        BGRoute item = getItem(pos);
        // The holder is found through the tag rather than by testing for a recycled view, so it is
        // built once per row view whichever path supplied that view.
        RoutesContainer cont = (RoutesContainer) view.getTag();
        if (cont == null) {
            cont = new RoutesContainer();
            cont.nombre = view.findViewById(R.id.go_layout_routelist_route_text_title);
            cont.km = view.findViewById(R.id.route_km);
            cont.distance = view.findViewById(R.id.route_distance);
            cont.bike = view.findViewById(R.id.route_bike);
            cont.city = view.findViewById(R.id.route_city);
            cont.icon = view.findViewById(R.id.go_layout_routelist_route_icon);
            cont.likes = view.findViewById(R.id.go_layout_routelist_route_text_likes);
            cont.fecha = view.findViewById(R.id.go_layout_routelist_route_text_location);
            view.setTag(cont);
        }

        cont.nombre.setText(item.getNombre());

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        nf.setGroupingUsed(false);
		
		BGLocation center;
		// Route location: its coordinates or the first GPX point
		if (item.getLat() != null && item.getLong() != null) {
			center = new BGLocation(item.getLat().floatValue(),
					item.getLong().floatValue());
		} else {
			center = item.getGpx().getFirstLocation();
		}


        // Set distance from the user's location
		if (center != null && bestLoc != null) {
			// The result is divided by 1000 and rounded to whole kilometres, so 12600 becomes "A
			// 13 km ".
			float distance = center.distanceTo(bestLoc);
			cont.distance.setText("A " + Math.round(distance/1000) + " km ");
		}

        // Set km
        double km = 0d;
        // A missing distancia shows as 0 km; otherwise the value is divided by 1000 with one
        // fraction digit, so 12360 gives 12.4 km.
        if (item.getDistancia() != null) {
            km = item.getDistancia() / 1000d;
        }
        cont.km.setText(nf.format(km) + " km");
		
		
		String bike = null;
        // Set bike
        if (item.getTipobici_id() != null) {
            // bikes_ids and bikes are parallel arrays matched by index. The loop does not stop at
            // the first match, so with duplicate ids the last label wins, and no match leaves the
            // bike text empty.
            for (int i = 0; i < bikes.length; i++) {
                if (item.getTipobici_id() == bikes_ids[i]) {
                    bike = bikes[i].toString();
                }
            }
        }
        cont.bike.setText(((bike != null) ? bike + " " : ""));

		String provincia = "en "+item.getProvincia_origen_string();

        cont.city.setText(provincia);

        cont.fecha.setText(sdf.format(item.getUpdated_at()));

        // Update the icon of the route by its type
		if (Boolean.TRUE.equals(item.getPerico())) {
			cont.icon.setImageResource(R.drawable.ruta_bike_go_perico);
		} else if (Boolean.TRUE.equals(item.getDestacada())) {
			cont.icon.setImageResource(R.drawable.ruta_bike_go);
		} else {
			cont.icon.setImageResource(R.drawable.ruta);
		}

        // Update number of likes
        if (item.getFans_count() != null && item.getFans_count().intValue() > 0) {
            cont.likes.setVisibility(View.VISIBLE);
            cont.likes.setText(String.valueOf(item.getFans_count()));
        } else {
            cont.likes.setVisibility(View.GONE);
        }

        return view;
    }

    class RoutesContainer {
        TextView nombre, km, distance, bike, city, likes, fecha;
        ImageView icon;
    }

}
