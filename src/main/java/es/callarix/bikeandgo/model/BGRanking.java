/*
 * Serializable ranking entry with a username, a position, a value kept as text and a tipo string,
 * plus a linked BGUser marked DataModel.IgnoreField.
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;

public class BGRanking implements Serializable {

	@DataModel.IgnoreField
	private static final long serialVersionUID = 1L;
	private Long creator_id;
	private String username;
	private String valor;
	private Long posicion;
	private String tipo;
	@DataModel.IgnoreField
	private BGUser user;
	@DataModel.IgnoreField
	private BGRanking ranking;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	/**
	 * posicion is a Long, so it is null until set, and unboxing it then throws
	 * NullPointerException.
	 */
	public Long getPosicion() {
		return posicion;
	}

	public void setPosicion(Long posicion) {
		this.posicion = posicion;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public BGUser getUser() {
		return user;
	}

	public void setUser(BGUser user) {
		this.user = user;
	}
}
