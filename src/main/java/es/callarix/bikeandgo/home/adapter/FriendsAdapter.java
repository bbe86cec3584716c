/*
 * Binds each friend in a filtered list to a grid row that shows an avatar thumbnail or a
 * placeholder picture. getView lets the base adapter produce the row and caches its photo and name
 * views in a UserContainer stored as the view tag. It then blanks the name, and either asks
 * PhotosRenderer to load the thumbnail from the server URL or drops any renderer task for that
 * view and shows the default image.
 */
package es.callarix.bikeandgo.home.adapter;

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

public class FriendsAdapter extends FilteredArrayAdapter<BGUser> {
	LayoutInflater mInflater;
	public FriendsAdapter(Context context) {
		super(context, R.layout.actividad_lista_amigos_row_grid, R.id.nombre);
		mInflater = LayoutInflater.from(context);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v = super.getView(position, convertView, parent);
		final BGUser user = getItem(position);
		// A recycled row already carries its holder, so only a fresh row needs the findViewById
		// lookups.
		UserContainer cont = (UserContainer) v.getTag();
		if (cont == null) {
			cont = new UserContainer();
			cont.photo = (ImageView) v.findViewById(R.id.foto);
			cont.name = (TextView) v.findViewById(R.id.nombre);
			v.setTag(cont);
		}
		
		// Any text the base getView left in the name view is replaced with an empty string.
		cont.name.setText("");
		if (user.getAvatar()!=null && user.getAvatar().getThumb()!=null && user.getAvatar().getThumb().getUrl() != null) {
        	String url = DataModel.get(getContext()).getServerFileUrl(user.getAvatar().getThumb().getUrl());
        	PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(url,
                    150, 150);
			PhotosRenderer.get(getContext()).renderView(cont.photo, params);
        } else {
        	PhotosRenderer.get(getContext()).discardTask(cont.photo);	
        	cont.photo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.user_foto_mediano));
        }

		return v;
	}

	class UserContainer {
		public ImageView photo;
		public TextView name;
	}
}
