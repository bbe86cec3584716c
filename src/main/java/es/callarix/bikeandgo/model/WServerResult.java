package es.callarix.bikeandgo.model;

import com.google.gson.JsonElement;

/**
 * Result of a server call: the parsed response data, or the JSON error element the server sent
 * back (see WServerException). A call that failed without a JSON error leaves both null.
 *
 * @param <T> type of the response data
 */
public class WServerResult<T> {

	private T responseData;
	private JsonElement errors;

	public T getResponseData() {
		return responseData;
	}

	public void setResponseData(T responseData) {
		this.responseData = responseData;
	}

	public JsonElement getErrors() {
		return errors;
	}

	public void setErrors(JsonElement errors) {
		this.errors = errors;
	}

}
