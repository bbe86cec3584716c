package es.callarix.bikeandgo.model;

import java.io.Serializable;

/**
 * File stored on the server, known by its url. A url that does not start with http is a server
 * path (see DataModel.getServerFileUrl).
 */
public class BGFile implements Serializable {

	private static final long serialVersionUID = 4413529021757361206L;
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
