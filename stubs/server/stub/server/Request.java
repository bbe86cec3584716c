/*
 * Stand-in for the app's backend server (tests and the start command only): one request as the
 * endpoints read it: method, path, query parameters, body (JSON, or multipart parts by name) and
 * the user its basic auth credentials name, if they are right.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Request {
	final String method, path, contentType;
	final Map<String, String> query;
	final byte[] body;
	/** The signed-in user, or null when no or wrong credentials came. */
	JsonObject user;
	private Map<String, Multipart.Part> parts;

	Request(String method, String path, Map<String, String> query, byte[] body, String contentType) {
		this.method = method;
		this.path = path;
		this.query = query;
		this.body = body;
		this.contentType = contentType;
	}

	/** A query parameter, with an empty value read as absent. */
	String q(String name) {
		String value = query.get(name);
		return value == null || value.isEmpty() ? null : value;
	}

	boolean isMultipart() {
		return contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
	}

	Map<String, Multipart.Part> parts() {
		if (parts == null) {
			parts = Multipart.parse(body, isMultipart() ? contentType : "");
		}
		return parts;
	}

	/** The JSON object sent: the part named json of a multipart body, or the whole body. */
	JsonObject json() {
		String text;
		if (isMultipart()) {
			Multipart.Part part = parts().get("json");
			text = part == null ? null : part.text();
		} else {
			text = new String(body, StandardCharsets.UTF_8);
		}
		if (text == null || text.trim().isEmpty()) {
			return new JsonObject();
		}
		JsonElement e = JsonParser.parseString(text);
		if (!e.isJsonObject()) {
			throw new Api.Fail(400, "bad_request", "A JSON object was expected");
		}
		return e.getAsJsonObject();
	}
}
