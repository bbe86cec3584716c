/*
 * Fills each row of a list of completed route activities with the activity name and how long ago
 * it was created. The row's text views are cached in the view's tag so recycled rows skip the
 * lookups.
 */
package es.callarix.bikeandgo.go.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.bikeandgo.widgets.UploadRouteAdapter;

import java.text.NumberFormat;

public class RoutesDoneAdapter extends UploadRouteAdapter<BGRouteActivity> {

	public RoutesDoneAdapter(Context context) {
		super(context, R.layout.go_layout_routelist_route,
				R.id.go_layout_routelist_route_text_title);
	}

	@Override
	public View getViewForRow(int position, View convertView, ViewGroup parent) {
		BGRouteActivity route = getItem(position);

		String routeName = route.getNombre();

		// A row without a tag is being filled for the first time. The holder is built once and
		// reused each time that view is recycled. convertView must be non-null here.
		RoutesContainer cont = (RoutesContainer) convertView.getTag();
		if (cont == null) {
			cont = new RoutesContainer();
			cont.title = (TextView) convertView
					.findViewById(R.id.go_layout_routelist_route_text_title);
			cont.howLong = (TextView) convertView
					.findViewById(R.id.go_layout_routelist_route_text_location);
			convertView.setTag(cont);
		}

		cont.title.setText(routeName);

		NumberFormat formateador = NumberFormat.getInstance();
		formateador.setMaximumFractionDigits(1);
		// Despite the view id, this row shows the elapsed time since creation, not a place.
		cont.howLong.setText(Utils.getHowLong(route.getCreated_at(),
				getContext()));

		return convertView;
	}

	/**
	 * Holder for the two text views of one row.
	 */
	class RoutesContainer {
		TextView title;
		TextView howLong;
	}
}
