/*
 * Milestone of a route, held as plain fields with getters and setters. It stores the title, the
 * description, the category as an id and as an object, the kilometre point, the coordinates, the
 * route id and the image. Because it is Serializable, the whole object can travel through Java
 * serialization.
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;

/**
 * Route milestone. Gson maps JSON keys to field names, so renaming a field changes the wire key.
 * tempFilePath is the local photo still to be uploaded and is left out by DataModel.
 */
public class BGHito implements Serializable {

	private static final long serialVersionUID = -3320151640524717846L;
	/**
	 * Boxed types, so a value the JSON leaves out stays null instead of 0.
	 */
	private Long id;
	private String titulo;
	private String descripcion;
	/**
	 * categoria_id and categoria are set independently of each other, so callers must keep them in
	 * step.
	 */
	private Integer categoria_id;
	private BGCategoria categoria;
	private Double punto_km;
	private Double lat;
	private Double lon;
	private Long ruta_id;
	private BGImage imagen;
	/**
	 * The field is not transient, so Java serialization still keeps it even though DataModel skips
	 * it.
	 */
	@DataModel.IgnoreField
	private String tempFilePath;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public Integer getCategoria_id() {
		return categoria_id;
	}

	public void setCategoria_id(Integer categoria_id) {
		this.categoria_id = categoria_id;
	}

	public void setCategoria(BGCategoria categoria) {
		this.categoria = categoria;
	}

	public Double getPunto_km() {
		return punto_km;
	}

	public void setPunto_km(Double punto_km) {
		this.punto_km = punto_km;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public void setRuta_id(Long ruta_id) {
		this.ruta_id = ruta_id;
	}

	public BGImage getImagen() {
		return imagen;
	}

	public String getTempFilePath() {
		return tempFilePath;
	}

	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}

}
