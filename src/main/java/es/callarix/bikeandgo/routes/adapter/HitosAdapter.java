/*
 * Lists route milestones (BGHito) in running_listview_row rows, showing each one's kilometre point
 * and title through a holder cached in the row view's tag.
 */
package es.callarix.bikeandgo.routes.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;

import java.text.NumberFormat;

public class HitosAdapter extends FilteredArrayAdapter<BGHito> {

	public HitosAdapter(Context context) {
		super(context, R.layout.running_listview_row, R.id.evento_lugar);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		BGHito item = getItem(position);
		RoutesHito cont;
		if (convertView == null) {
			cont = new RoutesHito();
			cont.km = (TextView)v.findViewById(R.id.km);
			cont.lugar = (TextView)v.findViewById(R.id.evento_lugar);
			v.setTag(cont);
		} else {
			cont = (RoutesHito)v.getTag();
		}
		
		
		// A new formatter is built on every call, with grouping off and one fraction digit, so a
		// point at 1500.37 km reads 1500.4 rather than 1,500.4.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setGroupingUsed(false);
		
		if (item.getPunto_km() != null)
			cont.km.setText(""+nf.format(item.getPunto_km()));
		
		cont.lugar.setText(item.getTitulo());
		
		return v;
	}

	class RoutesHito {
		TextView km;
		TextView lugar;
	}
}
