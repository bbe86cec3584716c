/*
 * Renders pending friendship requests, one row per BGFriendShip, with the sender's name, nick,
 * creation date and avatar plus accept and reject buttons. getView fills the row view returned by
 * the base adapter and stores a holder carrying the request id as the tag of both buttons. onClick
 * reads that tag back and passes the id to the FriendshipsListener given to the constructor.
 * Avatars load through PhotosRenderer from a server URL; rows without one show a placeholder
 * drawable.
 */
package es.callarix.bikeandgo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGFriendShip;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.http.imageloader.PhotosRenderer;

import java.text.SimpleDateFormat;

public class FriendshipRequestAdapter extends FilteredArrayAdapter<BGFriendShip> implements View.OnClickListener {

	private FriendshipsListener mListener;
	/**
	 * Formats a two-digit day, the full month name and a four-digit year, using the default
	 * locale.
	 */
	private SimpleDateFormat sdf;

	public FriendshipRequestAdapter(Context context,FriendshipsListener listener) {
		// The base adapter gets the row layout and the nick TextView id; whatever text it puts in
		// the nick view is replaced further down in getView.
		super(context, R.layout.friendship_request_row, R.id.friendship_request_row_nick);
		mListener=listener;
		sdf = new SimpleDateFormat("dd MMMM yyyy");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		BGFriendShip item = getItem(position);
		BGUser user = item.getFromUser();
		// A new holder is built on every call rather than taken from the view, so a recycled row's
		// buttons always carry the id of the item now at this position.
		FriendshipContainer cont = new FriendshipContainer(item.getId());
		cont.name = (TextView) v.findViewById(R.id.friendship_request_row_name);
		cont.date =  (TextView) v.findViewById(R.id.friendship_request_row_date);
		cont.nick =  (TextView)v.findViewById(R.id.friendship_request_row_nick);
		cont.add =  (Button)v.findViewById(R.id.friendship_request_row_add);
		cont.reject =  (Button)v.findViewById(R.id.friendship_request_row_reject);
		cont.photo =  (ImageView)v.findViewById(R.id.friendship_request_row_photo);
		// Rows whose request has no sender show no name or nick and the placeholder image.
		cont.name.setText(user != null ? user.getNombre() : null);
		// Expects every request to have a creation date.
		cont.date.setText(sdf.format(item.getCreated_at()));
		cont.nick.setText(user != null ? user.getUsername() : null);
		// Listeners are set on each bind because onClick clears a button's listener after its
		// first tap; a rebound row gets them back here.
		cont.add.setOnClickListener(this);
		cont.reject.setOnClickListener(this);
		cont.add.setTag(cont);
		cont.reject.setTag(cont);

		// Any link in the avatar chain may be absent, and a missing one sends the row to the
		// placeholder branch.
		if (user != null&&user.getAvatar()!=null&&user.getAvatar().getThumb()!=null&&user.getAvatar().getThumb().getUrl()!=null){
			// The thumb URL is passed through DataModel to get the address to load, which is
			// rendered at 50 by 50.
			String url = DataModel.get(getContext()).getServerFileUrl(user.getAvatar().getThumb().getUrl());
			PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(url, 50, 50);
			PhotosRenderer.get(getContext()).renderView(cont.photo, params);
		}else{
			// The renderer's task for this reused image view is discarded before the placeholder
			// drawable is set.
			PhotosRenderer.get(getContext()).discardTask(cont.photo);
			cont.photo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.user_foto_mediano));
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		// The tag is the holder set in getView, shared by both buttons of the row.
		FriendshipContainer fscont = (FriendshipContainer) v.getTag();
		switch (v.getId()) {
		case R.id.friendship_request_row_reject:
			// Clearing the listener makes further taps on this button do nothing until the row is
			// bound again, so each bind reports one reject at most.
			fscont.reject.setOnClickListener(null);
			mListener.onReject(fscont.id);
			break;
		case R.id.friendship_request_row_add:
			fscont.add.setOnClickListener(null);
			mListener.onAccept(fscont.id);
			break;
		default:
			break;
		}

	}

	/**
	 * Receives the id taken from BGFriendShip.getId() for the row whose button was tapped.
	 */
	public interface FriendshipsListener {
		public void onReject(long friendshipId);
		public void onAccept(long friendshipId);

	}

	private class FriendshipContainer {
		public final long id;
		public TextView name;
		public TextView nick;
		public TextView date;
		public Button add;
		public Button reject;
		public ImageView photo;

		public FriendshipContainer(long id) {
			super();
			this.id = id;
		}

	}

}
