/*
 * Serializable id and name of a milestone category, the object a BGHito holds next to its
 * categoria_id.
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;

/**
 * Milestone category.
 */
public class BGCategoria implements Serializable {

	/**
	 * Fixed, so serialized copies keep loading after the class changes.
	 */
	private static final long serialVersionUID = -2380815470260218353L;
	private Integer id;
	private String name;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
