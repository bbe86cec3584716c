/*
 * Bean for one event's details: a name, four date strings, five URL strings, flags about the user
 * and the event, and two distances. Every field uses an object wrapper, so any value not set stays
 * null rather than zero or false.
 */
package es.callarix.bikeandgo.model;

public class BGEventEvent {
	private Long id;
	private String event_name;
	/**
	 * Dates are kept as raw strings; no parsing or format check happens here, so callers that
	 * compare or display them must parse them themselves.
	 */
	private String event_start_date;
	private String event_end_date;
	private String event_info_date;
	/**
	 * URL fields are plain strings, and nothing checks that they are well formed or non-empty.
	 */
	private String event_subscribe_url;
	private String event_info_url;
	private String event_image_url;
	private String event_no_cerca_url;
	/**
	 * event_distance and distancia are separate fields with separate setters; writing one never
	 * changes the other.
	 */
	private Double event_distance;
	/**
	 * These flags are Boolean objects, so unboxing an unset one, as in if
	 * (event.getUser_in_event()), throws NullPointerException; Boolean.TRUE.equals(...) treats
	 * null as false.
	 */
	private Boolean user_in_event;
	private Boolean user_near_event;
	private Boolean evento_activo;
	private Boolean user_info_event;
	private Boolean user_is_already_registered;
	private Double distancia;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEvent_name() {
		return event_name;
	}

	public void setEvent_name(String event_name) {
		this.event_name = event_name;
	}

	public String getEvent_start_date() {
		return event_start_date;
	}

	public void setEvent_start_date(String event_start_date) {
		this.event_start_date = event_start_date;
	}

	public String getEvent_end_date() {
		return event_end_date;
	}

	public void setEvent_end_date(String event_end_date) {
		this.event_end_date = event_end_date;
	}

	public String getEvent_info_date() {
		return event_info_date;
	}

	public void setEvent_info_date(String event_info_date) {
		this.event_info_date = event_info_date;
	}

	public String getEvent_subscribe_url() {
		return event_subscribe_url;
	}

	public void setEvent_subscribe_url(String event_subscribe_url) {
		this.event_subscribe_url = event_subscribe_url;
	}

	public String getEvent_info_url() {
		return event_info_url;
	}

	public void setEvent_info_url(String event_info_url) {
		this.event_info_url = event_info_url;
	}

	public String getEvent_image_url() {
		return event_image_url;
	}

	public void setEvent_image_url(String event_image_url) {
		this.event_image_url = event_image_url;
	}

	public String getEvent_no_cerca_url() {
		return event_no_cerca_url;
	}

	public void setEvent_no_cerca_url(String event_no_cerca_url) {
		this.event_no_cerca_url = event_no_cerca_url;
	}

	public Double getEvent_distance() {
		return event_distance;
	}

	public void setEvent_distance(Double event_distance) {
		this.event_distance = event_distance;
	}

	public Boolean getUser_in_event() {
		return user_in_event;
	}

	public void setUser_in_event(Boolean user_in_event) {
		this.user_in_event = user_in_event;
	}

	public Boolean getUser_near_event() {
		return user_near_event;
	}

	public void setUser_near_event(Boolean user_near_event) {
		this.user_near_event = user_near_event;
	}

	public Boolean getEvento_activo() {
		return evento_activo;
	}

	public void setEvento_activo(Boolean evento_activo) {
		this.evento_activo = evento_activo;
	}

	public Boolean getUser_info_event() {
		return user_info_event;
	}

	public void setUser_info_event(Boolean user_info_event) {
		this.user_info_event = user_info_event;
	}

	public Boolean getUser_is_already_registered() {
		return user_is_already_registered;
	}

	public void setUser_is_already_registered(Boolean user_is_already_registered) {
		this.user_is_already_registered = user_is_already_registered;
	}

	public Double getDistancia() {
		return distancia;
	}

	public void setDistancia(Double distancia) {
		this.distancia = distancia;
	}
}
