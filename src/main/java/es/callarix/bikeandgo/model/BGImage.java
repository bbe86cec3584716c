/*
 * BGFile subclass with three further BGFile references, vista, completo and thumb, left
 * package-private so code in the same package can reach them without the accessors.
 */
package es.callarix.bikeandgo.model;

public class BGImage extends BGFile {
	private static final long serialVersionUID = -186899514259452855L;
	BGFile vista, completo, thumb;

	public BGFile getVista() {
		return vista;
	}

	public void setVista(BGFile vista) {
		this.vista = vista;
	}

	public BGFile getCompleto() {
		return completo;
	}

	public void setCompleto(BGFile completo) {
		this.completo = completo;
	}

	public BGFile getThumb() {
		return thumb;
	}

	public void setThumb(BGFile thumb) {
		this.thumb = thumb;
	}

}
