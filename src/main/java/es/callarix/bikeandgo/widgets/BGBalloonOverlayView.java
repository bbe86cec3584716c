/*
 * Map balloon that shows an overlay item's title, hiding the title view when the item has none.
 * The whole balloon acts as the click area.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.IBalloonOverlayView;

import es.callarix.bikeandgo.R;

public class BGBalloonOverlayView extends IBalloonOverlayView {

	private TextView title;
	
	public BGBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context, balloonBottomOffset);
	}

	@Override
	public void setData(OverlayItem item) {
		super.setData(item);
		// title is assigned only in loadView, so setData needs loadView to have run first or it
		// throws NullPointerException.
		if (item.getTitle() != null) {
			title.setVisibility(View.VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(View.GONE);
		}
	}

	@Override
	public View getClickRegion() {
		return this;
	}

	@Override
	public View loadView(LayoutInflater inflater, ViewGroup parent) {
		View v = inflater.inflate(R.layout.bg_balloon_overlay, parent);
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		return v;
	}

}
