/*
 * Serializable bean holding an item_type string with its item_id, a titulo, a creation date and
 * optional linked BGUser, BGRouteActivity, BGFriendShip and BGRoute objects. Only item_type,
 * item_id and titulo lack the DataModel.IgnoreField mark; every other field, including the id,
 * carries it.
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;
import java.util.Date;

public class BGActividad implements Serializable {

	@DataModel.IgnoreField
	private static final long serialVersionUID = 1L;
	@DataModel.IgnoreField
	private Long id;
	@DataModel.IgnoreField
	private Long creator_id;
	private String item_type;
	private Long item_id;
	@DataModel.IgnoreField
	private Date created_at;
	private String titulo;
	@DataModel.IgnoreField
	private BGUser user;
	@DataModel.IgnoreField
	private BGRouteActivity actividad;
	@DataModel.IgnoreField
	private BGFriendShip friendship;
	@DataModel.IgnoreField
	private BGRoute ruta;

	/**
	 * item_type is kept as a plain String, so converting it with ITEM_TYPE.valueOf is
	 * case-sensitive and throws IllegalArgumentException for any text other than these four names.
	 */
	@DataModel.IgnoreField
	public enum ITEM_TYPE {
		friendship, ruta, actividad, rutafavorita
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCreator_id() {
		return creator_id;
	}

	public void setCreator_id(Long creator_id) {
		this.creator_id = creator_id;
	}

	public String getItem_type() {
		return item_type;
	}

	/**
	 * Accepts any string, including null; nothing here checks it against ITEM_TYPE.
	 */
	public void setItem_type(String item_type) {
		this.item_type = item_type;
	}

	public Long getItem_id() {
		return item_id;
	}

	public void setItem_id(Long item_id) {
		this.item_id = item_id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}

	public BGUser getUser() {
		return user;
	}

	public void setUser(BGUser user) {
		this.user = user;
	}

	public BGRouteActivity getActividad() {
		return actividad;
	}

	public void setActividad(BGRouteActivity actividad) {
		this.actividad = actividad;
	}

	public BGFriendShip getFriendship() {
		return friendship;
	}

	public void setFriendship(BGFriendShip friendship) {
		this.friendship = friendship;
	}

	public BGRoute getRuta() {
		return ruta;
	}

	public void setRuta(BGRoute ruta) {
		this.ruta = ruta;
	}

}
