/*
 * Holds a list of BGEventEvent entries, stored and returned as given and null until set.
 */
package es.callarix.bikeandgo.model;

import java.util.ArrayList;

public class BGEvent {
	private ArrayList<BGEventEvent> event;

	public ArrayList<BGEventEvent> getEvent() {
		return event;
	}

	public void setEvent(ArrayList<BGEventEvent> event) {
		this.event = event;
	}

	
}
