package es.callarix.bikeandgo.model;

/**
 * Province found for a location; its id is the one the routes store as provincia_*_id.
 */
public class BGProvincia {

	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

}
