/*
 * Serializable route-list filter holding one int id from five constants. getFilter turns the id
 * into a query string, and getFormattedStringFromCurrentFilter turns it into a localized title.
 * Both switches cover the same five ids and return null for any other value.
 */
package es.callarix.bikeandgo.model;

import android.content.Context;

import es.callarix.bikeandgo.R;

import java.io.Serializable;

public class FilterRoute implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int FILTER_BIKEANDGO = 1;
	public static final int FILTER_USERS = 2;
	public static final int FILTER_LIKE = 3;
	public static final int FILTER_DONE = 4;
	public static final int FILTER_PERICO = 5;

	private int currentFilter = 0;

	// -----------------------------------------------------------
	// CONSTRUCTORES
	// -----------------------------------------------------------
	public FilterRoute(int filterId) {
		super();
		this.currentFilter = filterId;

	}

	// -----------------------------------------------------------
	// GETTERS / SETTERS
	// -----------------------------------------------------------

	public String getFilter() {
		String s = null;
		switch (currentFilter) {
		case FILTER_BIKEANDGO:
			s = "destacadas";
			break;
		case FILTER_USERS:
			s = "usuarios";
			break;
		case FILTER_LIKE:
			s = "votadas";
			break;
		case FILTER_DONE:
			s = "realizadas";
			break;
		case FILTER_PERICO:
			s = "perico";
			break;
		}
		return s;
	}

	/**
	 * For liked and done routes, myPage picks a fixed "mine" title. Otherwise stringToAppend is
	 * inserted into the resource's format pattern. stringToAppend is ignored for the other three
	 * filters.
	 */
	public String getFormattedStringFromCurrentFilter(Context context,
			String stringToAppend, boolean myPage) {
		String s = null;
		switch (currentFilter) {
		case FILTER_BIKEANDGO:
			s = context.getString(R.string.routes_bikego_filter_string);
			break;
		case FILTER_USERS:
			s = context.getString(R.string.routes_users_filter_string);
			break;
		case FILTER_LIKE:
			if (myPage) {
				s = context.getString(R.string.mis_rutas_preferidas);
			} else {
				s = String.format(
						context.getString(R.string.routes_like_filter_string),
						stringToAppend);
			}
			break;
		case FILTER_DONE:
			if (myPage) {
				s = context.getString(R.string.mis_rutas);
			} else {
				s = String.format(
						context.getString(R.string.routes_done_filter_string),
						stringToAppend);
			}
			break;
		case FILTER_PERICO:
			// This is the only title written as a literal instead of coming from a resource, so it
			// is not localized.
			s = "Rutas de Perico";
			break;
		}
		return s;
	}

	public int getCurrentFilter() {
		return currentFilter;
	}

}
