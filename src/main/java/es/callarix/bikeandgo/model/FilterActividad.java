/*
 * Serializable holder for one activity-list filter choice. getFilter maps the int constants to the
 * strings "propias", "amigos" and "todas".
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;

public class FilterActividad implements Serializable {
	private static final long serialVersionUID = 1L;

	
	public static final int FILTER_MINE = 0;
	public static final int FILTER_FRIENDS = 1;
	public static final int FILTER_ALL = 2;
	
	
	/**
	 * The constructor accepts any int without checking it; only 0 to 2 have a string mapping.
	 */
	private int currentFilter = FILTER_MINE;
	
	// -----------------------------------------------------------
	// CONSTRUCTORES
	// -----------------------------------------------------------
	public FilterActividad(int filterId) {
		super();
		this.currentFilter = filterId;
	}
	
	// -----------------------------------------------------------
	// GETTERS / SETTERS
	// -----------------------------------------------------------
	

	
	public String getFilter() {
		// Returns null for an id outside 0 to 2; for example, new FilterActividad(5).getFilter()
		// gives null.
		String s = null;
        switch (currentFilter) {
			case FILTER_MINE:
				s = "propias";
				break;
			case FILTER_FRIENDS:
				s = "amigos";
				break;
			case FILTER_ALL:
				s = "todas";
				break;
		}
		return s;
	}
	public int getCurrentFilter() {
		return currentFilter;
	}

	public void setCurrentFilter(int currentFilter) {
		this.currentFilter = currentFilter;
	}
	
}
