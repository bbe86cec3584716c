/*
 * Holds the data of one recorded ride: its link to a route through ruta_id, start and end times,
 * distance, calories, start and end coordinates, GPX track, a temporary file path, an author and a
 * list position. Each method only reads or writes one field. Duration and velocidad_media are
 * stored as given and never computed from inicio, fin or distancia, so callers must set them
 * alongside those fields.
 */
package es.callarix.bikeandgo.model;

import java.util.Date;

/**
 * A recorded ride of a route.
 */
public class BGRouteActivity extends SharedObject {
	private static final long serialVersionUID = -6509941161674345284L;

	@DataModel.IgnoreField
	private Double velocidad_media;
	
	@DataModel.IgnoreField
	private Long duration;
	
	/**
	 * Activity id. It is read through getActivityId().
	 */
	@DataModel.IgnoreField
	private Long id; //este es el activity id
	
	/**
	 * Starts at 0.0, so getDistancia returns 0.0 rather than null for a new activity.
	 */
	private Double distancia = 0.0;
	
	/**
	 * Set when the object is built; fin is built one statement later, so both hold almost the same
	 * instant, e.g. 0 or 1 millisecond apart, until setInicio or setFin is called.
	 */
	private Date inicio = new Date();
	
	private Date fin = new Date();
	
	@DataModel.IgnoreField
	private Long tipo_id;
       
	@DataModel.IgnoreField
	private Date created_at;
        
        @DataModel.IgnoreField
	private Date updated_at;
        
        @DataModel.IgnoreField
	private Long creator_id;

        @DataModel.IgnoreField
	private Long updater_id;
        
        /**
         * Coordinates here are Double, while BGRoute keeps its points as Float; convert when
         * copying between them.
         */
        @DataModel.IgnoreField
        private Double lat_ini;
	@DataModel.IgnoreField
        private Double long_ini;
        @DataModel.IgnoreField
        private Double lat_fin;
	@DataModel.IgnoreField
        private Double long_fin;
        
	/**
	 * Starts at 0 like distancia, though setCalorias can still store null.
	 */
	private Integer calorias = 0;
	
	/**
	 * The route this activity belongs to.
	 */
	private Long ruta_id;

	/**
	 * Unlike BGRoute, no initial BGGpx is created, so getGpx returns null until setGpx is called.
	 */
	@DataModel.IgnoreField
        private BGGpx gpx;
	@DataModel.IgnoreField
	private String tempFilePath;
	
	/**
	 * Primitive int, so an unset position reads 0.
	 */
	@DataModel.IgnoreField
	private int posicion;
	
	@DataModel.IgnoreField
	private String nombre;
	
	@DataModel.IgnoreField
	private BGUser autor;

	/**
	 * Primitive, defaulting to false; getValidadoCompeticion boxes it and never returns null.
	 */
	private boolean validado_competicion;
	
	public Long getActivityId() {
		return id;
	}
	
	public void setActivityId(Long id) {
		this.id = id;
	}

	public Long getRuta_id() {
		return ruta_id;
	}
	
	public void setRuta_id(Long ruta_id) {
		this.ruta_id = ruta_id;
	}

	public Double getDistancia() {
		return distancia;
	}
	
	public void setDistancia(Double distancia) {
		this.distancia = distancia;
	}

	public Date getInicio() {
		return inicio;
	}
	
	public void setInicio(Date inicio) {
		this.inicio = inicio;
	}
	
	public Date getFin() {
		return fin;
	}
	
	public void setFin(Date fin) {
		this.fin = fin;
	}
        
        public Long getCreator_id() {
		return creator_id;
	}
	
	public void setCreator_id(Long creator_id) {
		this.creator_id = creator_id;
	}

	public Long getUpdater_id() {
		return updater_id;
	}
	
	public void setUpdater_id(Long updater_id) {
		this.updater_id = updater_id;
	}
        
        public Date getCreated_at() {
		return created_at;
	}
	
	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}

	public Date getUpdated_at() {
		return updated_at;
	}
	
	public void setUpdated_at(Date updated_at) {
		this.updated_at = updated_at;
	}
        
        public Double getVelocidad_media() {
		return velocidad_media;
	}
	
	public void setVelocidad_media(Double velocidad_media) {
		this.velocidad_media = velocidad_media;
	}

	public Double getLong_ini() {
		return long_ini;
	}
	
	public void setLong_ini(Double long_ini) {
		this.long_ini = long_ini;
	}

	public Double getLat_ini() {
		return lat_ini;
	}
	
	public void setLat_ini(Double lat_ini) {
		this.lat_ini = lat_ini;
	}
	
	public Double getLong_fin() {
		return long_fin;
	}
	
	public void setLong_fin(Double long_fin) {
		this.long_fin = long_fin;
	}

	public Double getLat_fin() {
		return lat_fin;
	}
	
	public void setLat_fin(Double lat_fin) {
		this.lat_fin = lat_fin;
	}
        
        public BGGpx getGpx() {
		return gpx;
	}

	public void setGpx(BGGpx gpx) {
		this.gpx = gpx;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Integer getCalorias() {
		return calorias;
	}

	public void setCalorias(Integer calorias) {
		this.calorias = calorias;
	}
	
	public Long getTipo_id() {
		return tipo_id;
	}

	public void setTipo_id(Long tipo_id) {
		this.tipo_id = tipo_id;
	}

	public String getTempFilePath() {
		return tempFilePath;
	}

	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}
	
	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public BGUser getAutor() {
		return autor;
	}

	public void setAutor(BGUser autor) {
		this.autor = autor;
	}
	
	public Boolean getValidadoCompeticion() {
		return validado_competicion;
	}
	
	/**
	 * A null argument throws NullPointerException when unboxed into the primitive field.
	 */
	public void setValidado_competicion(Boolean validado) {
		this.validado_competicion = validado;
	}
	
	public int getPosicion() {
		return posicion;
	}

	public void setPosicion(int posicion) {
		this.posicion = posicion;
	}
}
