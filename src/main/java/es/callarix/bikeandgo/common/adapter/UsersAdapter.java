/*
 * Fills each row of a user list. The superclass builds or recycles the row view and fills the
 * R.id.descripcion text. getView then keeps the row's child views in a UserContainer tag and
 * overwrites name, nick, province and photo from the BGUser at that position. An avatar thumbnail,
 * when present, is turned into a server URL and drawn at 50x50 by PhotosRenderer; otherwise the
 * default picture is shown.
 */
package es.callarix.bikeandgo.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.http.imageloader.PhotosRenderer;

public class UsersAdapter extends FilteredArrayAdapter<BGUser> {

	LayoutInflater mInflater;
	
	public UsersAdapter(Context context) {
		// The row layout and R.id.descripcion are passed up so the superclass inflates rows and
		// binds default text into that view; getView then replaces it with "nombre apellidos".
		super(context, R.layout.actividad_lista_amigos_row_list, R.id.descripcion);
		
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		BGUser user = getItem(position);
		if (user != null) {
			// Recycled rows already carry their UserContainer tag, so the four findViewById
			// lookups run only the first time a row view is built.
			UserContainer cont = (UserContainer) v.getTag();
			if (cont == null) {
				cont = new UserContainer();
				cont.name = (TextView)v.findViewById(R.id.descripcion);
				cont.nick = (TextView)v.findViewById(R.id.nick);
				cont.city = (TextView)v.findViewById(R.id.fecha_lugar);
				cont.photo = (ImageView)v.findViewById(R.id.foto);
				v.setTag(cont);
			}
			
			cont.name.setText(user.getNombre()+" "+user.getApellidos());
			cont.nick.setText(user.getUsername());
			cont.city.setText(user.getProvincia());
			if (user.getAvatar() != null && 
					user.getAvatar().getThumb() != null &&
					user.getAvatar().getThumb().getUrl() != null) {
				String url = DataModel.get(getContext()).getServerFileUrl(user.getAvatar().getThumb().getUrl());
				PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(url, 50, 50);
				PhotosRenderer.get(getContext()).renderView(cont.photo, params);
			} else {
				// Discarding the pending task matters on recycled rows: a render started for the
				// row's previous user could otherwise land on this ImageView after the default
				// drawable is set.
				PhotosRenderer.get(getContext()).discardTask(cont.photo);
				cont.photo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.user_foto_mediano));
			}
		}
		
		return v;
	}
	
	class UserContainer {
		public TextView name;
		public TextView nick;
		public TextView city;
		public ImageView photo;
	}
}
