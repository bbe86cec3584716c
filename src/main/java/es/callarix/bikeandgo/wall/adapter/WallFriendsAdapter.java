/*
 * Builds each row of a friends' wall list: the author's avatar, a description ending in a bold
 * route name, the time since creation and a type icon. getView reuses the child views cached in
 * the row's tag, then rewrites them from the item at that position when it is non-null. Avatars
 * are requested through PhotosRenderer from a URL built by DataModel. A placeholder drawable is
 * used when the author or any part of the avatar path is missing.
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
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.http.imageloader.PhotosRenderer;
import es.callarix.http.imageloader.PhotosRenderer.PictureParams;

import java.text.DateFormat;

public class WallFriendsAdapter extends FilteredArrayAdapter<BGActividad> {

	LayoutInflater mInflater;
	DateFormat sDf = DateFormat.getDateInstance(DateFormat.MEDIUM);
	
	public WallFriendsAdapter(Context context) {
		super(context, R.layout.actividad_list_row_todos_amigos, R.id.descripcion);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = super.getView(position, convertView, parent);
		ActividadContainer cont = (ActividadContainer) v.getTag();
		// First use of this row view: the child views are looked up once and kept in the tag for
		// later recycling.
		if (cont == null) {
			cont = new ActividadContainer();
			cont.fecha = (TextView) v.findViewById(R.id.fecha_lugar);
			cont.descripcion = (TextView) v.findViewById(R.id.descripcion);
			cont.photo = (ImageView) v.findViewById(R.id.foto);
			cont.icon = (ImageView) v.findViewById(R.id.actividad_icon);
			v.setTag(cont);
		}

		BGActividad actividad = getItem(position);
		if (actividad != null) {
			BGUser user = actividad.getUser();
			BGRouteActivity actividadRuta = actividad.getActividad();
			// The item's own route wins over the route activity's. Every occurrence of the route
			// id's digits is removed from the title, which is put before the bold route name. With
			// neither route, the plain title is shown with BufferType.NORMAL.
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
			// Unlike the plain wall adapter, the time always counts from the item's creation, even
			// when a route activity is attached.
			cont.fecha.setText(Utils.getHowLong(actividad.getCreated_at(),
					getContext()));
			if (user != null) {
				
				// Each link of avatar, thumb and URL is null-checked because a missing one leaves
				// nothing to load. The thumb URL is passed through getServerFileUrl before
				// rendering.
				if(user.getAvatar()!=null && user.getAvatar().getThumb()!=null && user.getAvatar().getThumb().getUrl()!=null){
					String url = DataModel.get(getContext()).getServerFileUrl(user.getAvatar().getThumb().getUrl());
					PictureParams pp = new PictureParams(url,80,80);
					pp.setFade(false);
					PhotosRenderer.get(getContext()).renderView(cont.photo, pp);
				}else{
					// discardTask is called on the recycled ImageView before the placeholder is
					// shown, here and for a null user, so the placeholder replaces whatever the
					// row showed before.
					PhotosRenderer.get(getContext()).discardTask(cont.photo);
					cont.photo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.user_foto_mediano));
				}
			} else {
				PhotosRenderer.get(getContext()).discardTask(cont.photo);
				cont.photo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.user_foto_mediano));
			}
			
			// A null type hides the icon but keeps its layout space. Types other than the three
			// named ones get the route icon.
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

	class ActividadContainer {

		public ImageView photo;
		public TextView nick;
		public TextView fecha;
		public TextView descripcion;
		public ImageView icon;
	}
}
