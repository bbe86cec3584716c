/*
 * Holds one route as a plain data object: text fields, elevation and distance figures,
 * classification ids, origin and destination places, start and end coordinates, competition flags,
 * an author, a list of BGHito items and a BGGpx track. Every method is a direct getter or setter
 * with no validation and no derived values, so callers must keep related fields consistent
 * themselves, for example lat and lon with lat_fin and long_fin. Some accessors are named
 * differently from the fields they touch, such as the inicio accessors for the origen ids and
 * getOwner for autor. Three flags are primitive booleans behind Boolean accessors, so they never
 * read as null.
 */
package es.callarix.bikeandgo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class BGRoute extends SharedObject {

	private static final long serialVersionUID = -6485824693146820552L;

	public static final int LINEAL = 1;
	public static final int CIRCULAR = 2;
	
	/**
	 * Boxed, so a route can carry a null id; compare ids with equals rather than ==, since Long
	 * values outside the small cached range are distinct objects.
	 */
	private Long id;
	private String nombre;
	private String descripcion;
	private String descripcion_breve;
	private Double altitud_max;
	private Double altitud_min;
	private Double distancia;
	private Long tiempo_estimado;
	private Double velocidad_media;
	private Double desnivel_acumulado_subida;
	private Double desnivel_acumulado_bajada;
	private Integer tipo_id;
	private Integer tipobici_id;
	private Integer dificultad_tecnica_id;
	private Integer dificultad_fisica_id;
	private Integer provincia_origen_id;
	private Integer provincia_destino_id;
	private Integer pais_origen_id;
	private Integer pais_destino_id;
	private String provincia_origen;
	/**
	 * Kept apart from provincia_origen with its own accessors; setting one never changes the
	 * other.
	 */
	private String provincia_origen_string;
	private String pais_origen;
	private String pais_destino;
	@DataModel.IgnoreField
	private Long creator_id;
	@DataModel.IgnoreField
	private Long updater_id;
	@DataModel.IgnoreField
	private Long deleter_id;
	@DataModel.IgnoreField
	private Date created_at;
	@DataModel.IgnoreField
	private Date updated_at;
	private Boolean destacada;
	private Boolean favorita;
	private Float long_fin;
	private Float lat_fin;
	
	@DataModel.IgnoreField
	private ArrayList<BGHito> hitos = new ArrayList<BGHito>();
	
	@DataModel.IgnoreField
	private BGGpx gpx = new BGGpx();
	
	private Float lat;
	/**
	 * Gson reads and writes this field under the JSON key "long", since long is a Java keyword and
	 * cannot name a field.
	 */
	@SerializedName("long")
	private Float lon;
	
	private String tipo;
	/**
	 * Primitive, so it defaults to false and can never be null; the Boolean accessors box and
	 * unbox it.
	 */
	private boolean validado_competicion;
	private boolean esCompeticion;
	private boolean noPuedeIrParaAtras;
	
	//para competición
	private long diferenciaTiempoConCompetidor;
	
	@DataModel.IgnoreField
	private Integer fans_count;

	@DataModel.IgnoreField
	private BGUser autor;

	/**
	 * Boxed, unlike the competition flags, so it reads null until set.
	 */
	private Boolean perico;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getDescripcion_breve() {
		return descripcion_breve;
	}

	public void setDescripcion_breve(String descripcion_breve) {
		this.descripcion_breve = descripcion_breve;
	}

	public Double getAltitud_max() {
		return altitud_max;
	}

	public void setAltitud_max(Double altitud_max) {
		this.altitud_max = altitud_max;
	}

	public Double getAltitud_min() {
		return altitud_min;
	}

	public void setAltitud_min(Double altitud_min) {
		this.altitud_min = altitud_min;
	}

	public Double getDistancia() {
		return distancia;
	}

	public void setDistancia(Double distancia) {
		this.distancia = distancia;
	}

	public Long getTiempo_estimado() {
		return tiempo_estimado;
	}

	public void setTiempo_estimado(Long tiempo_estimado) {
		this.tiempo_estimado = tiempo_estimado;
	}

	public Double getVelocidad_media() {
		return velocidad_media;
	}

	public void setVelocidad_media(Double velocidad_media) {
		this.velocidad_media = velocidad_media;
	}

	public Double getDesnivel_acumulado_subida() {
		return desnivel_acumulado_subida;
	}

	public void setDesnivel_acumulado_subida(Double desnivel_acumulado_subida) {
		this.desnivel_acumulado_subida = desnivel_acumulado_subida;
	}

	public Double getDesnivel_acumulado_bajada() {
		return desnivel_acumulado_bajada;
	}

	public void setDesnivel_acumulado_bajada(Double desnivel_acumulado_bajada) {
		this.desnivel_acumulado_bajada = desnivel_acumulado_bajada;
	}

	public Integer getTipo_id() {
		return tipo_id;
	}

	public void setTipo_id(Integer tipo_id) {
		this.tipo_id = tipo_id;
	}

	public Integer getTipobici_id() {
		return tipobici_id;
	}

	public void setTipobici_id(Integer tipobici_id) {
		this.tipobici_id = tipobici_id;
	}

	public Integer getDificultad_tecnica_id() {
		return dificultad_tecnica_id;
	}

	public void setDificultad_tecnica_id(Integer dificultad_tecnica_id) {
		this.dificultad_tecnica_id = dificultad_tecnica_id;
	}

	public Integer getDificultad_fisica_id() {
		return dificultad_fisica_id;
	}

	public void setDificultad_fisica_id(Integer dificultad_fisica_id) {
		this.dificultad_fisica_id = dificultad_fisica_id;
	}

	/**
	 * Reads provincia_origen_id; name-based field mapping such as Gson's sees that field name, not
	 * this inicio accessor name.
	 */
	public Integer getProvincia_inicio_id() {
		return provincia_origen_id;
	}

	/**
	 * Writes provincia_origen_id, the same field getProvincia_inicio_id returns.
	 */
	public void setProvincia_inicio_id(Integer provincia_inicio_id) {
		this.provincia_origen_id = provincia_inicio_id;
	}

	public Integer getProvincia_destino_id() {
		return provincia_destino_id;
	}

	public void setProvincia_destino_id(Integer provincia_destino_id) {
		this.provincia_destino_id = provincia_destino_id;
	}

	/**
	 * Reads pais_origen_id under an inicio name, like the province accessor above.
	 */
	public Integer getPais_inicio_id() {
		return pais_origen_id;
	}

	public void setPais_inicio_id(Integer pais_inicio_id) {
		this.pais_origen_id = pais_inicio_id;
	}

	public Integer getPais_destino_id() {
		return pais_destino_id;
	}

	public void setPais_destino_id(Integer pais_destino_id) {
		this.pais_destino_id = pais_destino_id;
	}
	
	public String getProvincia_origen_string() {
		return provincia_origen_string;
	}
	
	public void setProvincia_origen_string(String provinciaOriString) {
		provincia_origen_string = provinciaOriString;
	}

	public String getProvincia_origen() {
		return this.provincia_origen;
	}

	public void setProvincia_origen(String provincia_origen) {
		this.provincia_origen = provincia_origen;
	}

	public String getPais_origen() {
		return pais_origen;
	}

	public void setPais_origen(String pais_origen) {
		this.pais_origen = pais_origen;
	}

	public String getPais_destino() {
		return pais_destino;
	}

	public void setPais_destino(String pais_destino) {
		this.pais_destino = pais_destino;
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

	public Long getDeleter_id() {
		return deleter_id;
	}

	public void setDeleter_id(Long deleter_id) {
		this.deleter_id = deleter_id;
	}

	/**
	 * Returns the stored Date object itself; Date is mutable, so changing it changes this route.
	 */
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

	public Boolean getDestacada() {
		return destacada;
	}

	public void setDestacada(Boolean destacada) {
		this.destacada = destacada;
	}

	public Boolean getFavorita() {
		return favorita;
	}

	public void setFavorita(Boolean favorita) {
		this.favorita = favorita;
	}

	public BGGpx getGpx() {
		return gpx;
	}

	public void setGpx(BGGpx gpx) {
		this.gpx = gpx;
	}

	/**
	 * Returns the route's own list, not a copy, so adding or removing items through it changes
	 * this route.
	 */
	public ArrayList<BGHito> getHitos() {
		return hitos;
	}
	/**
	 * Stores the given list itself, so later changes the caller makes to it show up here; null is
	 * accepted.
	 */
	public void setHitos(ArrayList<BGHito> hitos) {
		this.hitos = hitos;
	}
	/**
	 * Copies the array into a new growable ArrayList, because Arrays.asList alone gives a
	 * fixed-size view backed by the array; an empty array gives an empty list and a null array
	 * throws NullPointerException.
	 */
	public void setHitos(BGHito[] hitos) {
		this.hitos = new ArrayList<BGHito>(Arrays.asList(hitos));
	}
	
	/**
	 * Exposes the autor field under the owner name; BGRouteActivity reads its own autor field with
	 * getAutor instead.
	 */
	public BGUser getOwner() {
		return autor;
	}
	
	public void setOwner(BGUser owner) {
		this.autor = owner;
	}

	public Integer getFans_count() {
		return fans_count;
	}

	public void setFans_count(Integer fans_count) {
		this.fans_count = fans_count;
	}

	public Float getLong_fin() {
		return long_fin;
	}

	public void setLong_fin(Float long_fin) {
		this.long_fin = long_fin;
	}

	public Float getLat_fin() {
		return lat_fin;
	}

	public void setLat_fin(Float lat_fin) {
		this.lat_fin = lat_fin;
	}	

	/**
	 * Accessor for lon, the field serialized as "long"; the start latitude is read with getLat.
	 */
	public Float getLong() {
		return lon;
	}

	public void setLong(Float lon) {
		this.lon = lon;
	}

	public Float getLat() {
		return lat;
	}

	public void setLat(Float lat) {
		this.lat = lat;
	}

	public String getTipo() {
		return tipo;
	}
	
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public Boolean getValidadoCompeticion() {
		return validado_competicion;
	}

	/**
	 * The argument is unboxed into a primitive field, so passing null throws NullPointerException.
	 */
	public void setEsCompeticion(Boolean competicion) {
		this.esCompeticion = competicion;
	}
	
	public Boolean getEsCompeticion() {
		return esCompeticion;
	}

	/**
	 * Same unboxing rule as setEsCompeticion: a null argument throws NullPointerException.
	 */
	public void setValidado_competicion(Boolean validado) {
		this.validado_competicion = validado;
	}
	
	public long getDiferenciaTiempoConCompetidor() {
		return diferenciaTiempoConCompetidor;
	}

	public void setDiferenciaTiempoConCompetidor(long diferenciaTiempoConCompetidor) {
		this.diferenciaTiempoConCompetidor = diferenciaTiempoConCompetidor;
	}

	/**
	 * Never null, for the same reason as getValidadoCompeticion.
	 */
	public Boolean getNoPuedeIrParaAtras() {
		return noPuedeIrParaAtras;
	}

	/**
	 * A null argument throws NullPointerException when unboxed into the primitive field.
	 */
	public void setNoPuedeIrParaAtras(Boolean noPuedeIrParaAtras) {
		this.noPuedeIrParaAtras = noPuedeIrParaAtras;
	}
	
	/**
	 * May return null, unlike the primitive competition flags.
	 */
	public Boolean getPerico() {
		return perico;
	}

	public void setPerico(Boolean perico) {
		this.perico = perico;
	}

}
