/*
 * RestClientException that keeps the server's JSON error element. The message is the element's
 * toString, and getErrors returns the element itself. err must not be null, since toString is
 * called on it in the constructor.
 */
package es.callarix.bikeandgo.model;

import com.google.gson.JsonElement;

import org.springframework.web.client.RestClientException;

public class WServerException extends RestClientException {
	private static final long serialVersionUID = 1L;
	
	private JsonElement errors;

    public WServerException(JsonElement err) {
        super(err.toString());
        this.errors = err;
    }

    public JsonElement getErrors() {
        return errors;
    }
    
}
