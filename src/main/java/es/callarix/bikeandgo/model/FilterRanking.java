/*
 * Serializable set of three independent ranking filters: which users, which measure (tipo) and
 * which period (tiempo). Each is kept as an int and turned into its service string by the matching
 * getFiltro_*_servicio method. The constant groups overlap in value, for example FILTER_FRIENDS
 * and FILTER_KM_RECORRIDOS are both 1, so a value only has meaning for its own field.
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;

/**
 * Clase para la presentacion de filtros de datos RANKING
 * 
 */

public class FilterRanking implements Serializable {
	private static final long serialVersionUID = 1L;

	/*
	 * Filtros por usuarios
	 */

	public static final int FILTER_ALL = 2;

	/*
	 * Filtros por amigos
	 */
	public static final int FILTER_FRIENDS = 1;

	/*
	 * Filtros por tipo
	 */

	public static final int FILTER_KM_RECORRIDOS = 1;
	public static final int FILTER_VELOCIDAD_MEDIA = 2;
	public static final int FILTER_TIEMPO_DEDICADO = 3;

	/*
	 * Filtros por tiempo
	 */

	public static final int FILTER_SIEMPRE = 1;
	public static final int FILTER_ANUAL = 2;
	public static final int FILTER_MENSUAL = 3;
	public static final int FILTER_SEMANAL = 4;

	private int filtro_usuarios;

	private int filtro_tipo;

	private int filtro_tiempo;

	// -----------------------------------------------------------
	// GETTERS / SETTERS
	// -----------------------------------------------------------

	public String getFiltro_usuarios_servicio() {
		// Gives null for any value other than 1 or 2; for example, a users filter of 3 gives null.
		String s = null;
		switch (filtro_usuarios) {
		//Amigos
		case FILTER_FRIENDS:
			s = "amigos";
			break;
		//todos
		case FILTER_ALL:
			s = "todos";
			break;
		}
		return s;
	}
	public int getFiltro_usuarios() {
		return filtro_usuarios;
	}

	public void setFiltro_usuarios(int seleccion_filtro_usuarios) {
		this.filtro_usuarios = seleccion_filtro_usuarios;

	}

	public String getFiltro_tipos_servicio() {
		// Maps 1 to "km_recorridos", 2 to "velocidad_media" and 3 to "tiempo_dedicado"; any other
		// value gives null.
		String s = null;
		switch (filtro_tipo) {
		case FILTER_KM_RECORRIDOS:
			s = "km_recorridos";
			break;
		case FILTER_VELOCIDAD_MEDIA:
			s = "velocidad_media";
			break;
		case FILTER_TIEMPO_DEDICADO:
			s = "tiempo_dedicado";
			break;
		}
		return s;
	}

	public int getFiltro_tipo() {
		return filtro_tipo;
	}

	public void setFiltro_tipo(int seleccion_filtro_tipo) {
		this.filtro_tipo = seleccion_filtro_tipo;
	}

	public String getFiltro_tiempo_servicio() {
		// Four periods use ids 1 to 4; a stored 0 or 5 gives null.
		String s = null;
		switch (filtro_tiempo) {
		case FILTER_SIEMPRE:
			s = "siempre";
			break;
		case  FILTER_ANUAL:
			s = "anual";
			break;
		case FILTER_MENSUAL:
			s = "mensual";
			break;
		case FILTER_SEMANAL:
			s = "semanal";
			break;
		}
		return s;
	}
	

	public int getFiltro_tiempo() {
		return filtro_tiempo;
	}

	public void setFiltro_tiempo(int seleccion_filtro_tiempo) {
		this.filtro_tiempo = seleccion_filtro_tiempo;
	}



	// -----------------------------------------------------------
	// CONSTRUCTORES
	// -----------------------------------------------------------

	public FilterRanking(int seleccion_filtro_usuarios, int seleccion_filtro_tipo, int seleccion_filtro_tiempo) {
		// The three values are stored without checks. An out-of-range id only shows up as a null
		// string from its servicio getter.
		super();

		this.filtro_usuarios = seleccion_filtro_usuarios;
		this.filtro_tipo =seleccion_filtro_tipo;

		this.filtro_tiempo = seleccion_filtro_tiempo;
	}

}
