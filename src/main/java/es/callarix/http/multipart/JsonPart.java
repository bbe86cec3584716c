/*
 * Sends a string part declared as JSON: StringPart handles the content, and only the reported
 * content type changes to application/json.
 */
package es.callarix.http.multipart;

public class JsonPart extends StringPart {

	/** Content type of JSON parts. */
    public static final String DEFAULT_CONTENT_TYPE = "application/json";
	
	public JsonPart(String name, String value, String charset) {
		super(name, value, charset);
	}

	public JsonPart(String name, String value) {
		super(name, value);
	}
	
	@Override
	public String getContentType() {
		return DEFAULT_CONTENT_TYPE;
	}

}
