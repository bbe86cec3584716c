/*
 * Fills each row of a wall list with an activity's elapsed time, a description ending in a bold
 * route name, and an icon chosen by item type. getView takes the row view from the superclass and
 * caches its three child views in an ActividadContainer stored as the view tag. It then rewrites
 * those views from the item at that position whenever that item is non-null.
 */
package es.callarix.bikeandgo.wall.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.bikeandgo.utils.Utils;

public class WallAdapter extends FilteredArrayAdapter<BGActividad> {

	LayoutInflater mInflater;
	
	public WallAdapter(Context context) {
		super(context, R.layout.actividad_list_row_yo, R.id.descripcion);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = super.getView(position, convertView, parent);
		// A missing tag means this row view has not been set up yet. Later calls on the same
		// recycled view reuse the cached lookups instead of calling findViewById again.
		ActividadContainer cont = (ActividadContainer) v.getTag();
		if (cont == null) {
			cont = new ActividadContainer();
			cont.fecha = (TextView) v.findViewById(R.id.fecha_lugar);
			cont.descripcion = (TextView) v.findViewById(R.id.descripcion);
			cont.icon = (ImageView) v.findViewById(R.id.actividad_icon);
			v.setTag(cont);
		}

		BGActividad actividad = getItem(position);
		if (actividad != null) {
			BGRouteActivity actividadRuta = actividad.getActividad();
			// The time shown counts from the route activity's start when one exists, otherwise
			// from when the item was created.
			if (actividadRuta != null)
				cont.fecha.setText(Utils.getHowLong(actividadRuta.getInicio(),
						getContext()));
			else
				cont.fecha.setText(Utils.getHowLong(actividad.getCreated_at(),
						getContext()));

			// The route attached directly to the item wins over the route activity's route. Every
			// occurrence of the route id's digits is removed from the title, and the title is put
			// before the bold name. For example, title "Did route 42", id 42 and name "Coast" give
			// "Did route " followed by bold "Coast".
			if (actividad.getRuta() != null) {
				SpannableStringBuilder routeName = new SpannableStringBuilder(
						actividad.getRuta().getNombre());
				routeName.setSpan(new StyleSpan(Typeface.BOLD), 0,
						routeName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				String routeId = String.valueOf(actividad.getRuta().getId());
				routeName.insert(0, actividad.getTitulo().replace(routeId, ""));
				cont.descripcion.setText(routeName, BufferType.SPANNABLE);
			} else if (actividadRuta != null) {
				SpannableStringBuilder routeName = new SpannableStringBuilder(
						actividadRuta.getNombre());
				routeName.setSpan(new StyleSpan(Typeface.BOLD), 0,
						routeName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				String routeId = String.valueOf(actividadRuta.getRuta_id());
				routeName.insert(0, actividad.getTitulo().replace(routeId, ""));
				cont.descripcion.setText(routeName, BufferType.SPANNABLE);
			} else {
				cont.descripcion.setText(actividad.getTitulo(),
						BufferType.NORMAL);
			}
			// A null type hides the icon with INVISIBLE, which keeps its layout space unlike GONE.
			// Types other than the three named ones get the route icon.
			String type = actividad.getItem_type();
			if (type != null) {
				cont.icon.setVisibility(View.VISIBLE);
				if (type.equals("Actividad")) {
					cont.icon.setImageResource(R.drawable.tick_white_unselected);
				} else if (type.equals("Friendship")) {
					cont.icon.setImageResource(R.drawable.icono_amistad);
				} else if (type.equals("RutaFavorita")) {
					cont.icon.setImageResource(R.drawable.like_white);
				} else {
					cont.icon.setImageResource(R.drawable.ruta);
				}
			} else {
				cont.icon.setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}

	/**
	 * Holds the child views of one row so they are looked up once per row view.
	 */
	class ActividadContainer {

		public TextView fecha;
		public TextView descripcion;
		public ImageView icon;
	}
}
