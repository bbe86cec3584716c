package es.callarix.bikeandgo.home;

import android.app.Activity;
import android.widget.ArrayAdapter;

import es.callarix.bikeandgo.R;

import java.util.List;

/**
 * List of the Bluetooth devices found: one list_single row per device name, shown in its txt
 * view. The list given is the adapter's own, so items added to it appear after
 * notifyDataSetChanged.
 */
public class CustomList extends ArrayAdapter<String> {

	public CustomList(Activity context, List<String> names) {
		super(context, R.layout.list_single, R.id.txt, names);
	}
}
