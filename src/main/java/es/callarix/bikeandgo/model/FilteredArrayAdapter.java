package es.callarix.bikeandgo.model;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base adapter of the app's lists: an ArrayAdapter, so getView binds each item's text to the
 * given TextView and getFilter filters the items by that text.
 */
public class FilteredArrayAdapter<T> extends ArrayAdapter<T> {

	public FilteredArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public FilteredArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public FilteredArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public FilteredArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
	}

	public FilteredArrayAdapter(Context context, int textViewResourceId, T[] objects) {
		super(context, textViewResourceId, objects);
	}

	public FilteredArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

}
