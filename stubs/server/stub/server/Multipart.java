/*
 * Stand-in for the app's backend server (tests and the start command only): splits a
 * multipart/form-data request body into its parts, keyed by the name in each part's
 * Content-Disposition header.
 */
package stub.server;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

	/** One part: its form name, the file name when it carries a file, and its bytes. */
	static final class Part {
		final String name, filename, contentType;
		final byte[] data;

		Part(String name, String filename, String contentType, byte[] data) {
			this.name = name;
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
		}

		/** The part as text, in the charset its Content-Type names (UTF-8 when none). */
		String text() {
			Matcher m = CHARSET.matcher(contentType == null ? "" : contentType);
			return new String(data, m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8);
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final byte[] HEADERS_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

	static Map<String, Part> parse(byte[] body, String contentType) {
		Map<String, Part> parts = new LinkedHashMap<>();
		Matcher b = BOUNDARY.matcher(contentType);
		if (!b.find()) {
			return parts;
		}
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after a delimiter closes the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, HEADERS_END, start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			String disposition = header(headers, "Content-Disposition");
			Matcher name = NAME.matcher(";" + disposition);
			if (name.find()) {
				Matcher filename = FILENAME.matcher(disposition);
				byte[] data = Arrays.copyOfRange(body, headersEnd + HEADERS_END.length, next - 2);
				parts.put(name.group(1), new Part(name.group(1), filename.find() ? filename.group(1) : null,
						header(headers, "Content-Type"), data));
			}
			pos = next;
		}
		return parts;
	}

	private static String header(String headers, String name) {
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return "";
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
