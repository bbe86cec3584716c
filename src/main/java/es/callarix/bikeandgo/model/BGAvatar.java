/*
 * BGFile subclass that also holds three further BGFile references, perfil, lista and thumb, each
 * null until set; its final accessors cannot be overridden.
 */
package es.callarix.bikeandgo.model;

public class BGAvatar extends BGFile {

    private static final long serialVersionUID = -1652740001133020825L;
    private BGFile perfil, lista, thumb;

    public final BGFile getLista() {
        return lista;
    }

    public final void setLista(BGFile lista) {
        this.lista = lista;
    }

    public final BGFile getPerfil() {
        return perfil;
    }

    public final void setPerfil(BGFile perfil) {
        this.perfil = perfil;
    }

    public final BGFile getThumb() {
        return thumb;
    }

    public final void setThumb(BGFile thumb) {
        this.thumb = thumb;
    }

}
