/*
 * Pagination and sort parameters shared by listing requests. getParams builds a key/value map and
 * fills any unset field with its default, so callers set only what differs. toString joins the
 * resolved values into one compact string.
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Clase que contiene los parametros que se pasan en toda la paginacion 
 * 
 */
public class ListingParams implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Values are kept as strings because they go straight into the map; null means the default is
	 * used.
	 */
	private String per_page;
	private String page;
    private String sort;
    private String direction; 
    private String paisId;
    
    private static final String DEFAULT_PERPAGE  = "10";
    private static final String DEFAULT_PAGE = "1";
    private static final String DEFAULT_SORT = "updated_at";
    private static final String DEFAULT_DIRECTION = "desc";
    private static final String DEFAULT_PAIS = "";
    

	/**
	 * Devolvemos un hashmap con los parametros generales para cualquier paginacion
	 */
    public HashMap<String, String> getParams() {    	
    	// Builds a new map on each call. For example, with only page set to "3", the map holds
    	// per_page 10, page 3, sort updated_at and direction desc.
    	HashMap<String, String> params = new HashMap<String, String>();
        params.put("per_page", this.per_page  == null ? ListingParams.DEFAULT_PERPAGE : this.per_page);
        params.put("page", this.page  == null ? ListingParams.DEFAULT_PAGE : this.page );
        params.put("sort", this.sort  == null ? ListingParams.DEFAULT_SORT : this.sort);
        params.put("direction", this.direction  == null ? ListingParams.DEFAULT_DIRECTION : this.direction);
        params.put("pais_id", this.paisId  == null ? ListingParams.DEFAULT_PAIS : this.paisId);
        return params;
    }
    
    public String toString() {
    	HashMap<String, String> params = this.getParams();
    	String  retString = "";
    	// The values are joined with no separators, so the defaults give "101updated_atdesc"
    	// followed by the pais value.
    	retString = retString.concat( params.get("per_page"));
    	retString = retString.concat( params.get("page"));
    	retString = retString.concat( params.get("sort"));
    	retString = retString.concat( params.get("direction"));
    	retString = retString.concat( params.get("pais_id"));
    	return retString;
    }
	
    /** Resto de los Setters / Getters**/
    
    public String getPerPage() {
		return per_page;
	}

	public void setPerPage(String per_page) {
		this.per_page = per_page;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
	
	public String getPaiIds() {
		return paisId;
	}

	public void setPaisId(String paisId) {
		this.paisId = paisId;
	}
    
    
}
