/*
 * Maps an HTTP Content-Type to the file extension a saved download gets, using a fixed table that
 * is filled once when the class loads. Request uses it when a document's extension is left to the
 * answer.
 */
package lib;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File extensions (with the dot) for the content types the backend and linked pages serve.
 */
public class MimeTypeUtils {

	/**
	 * Keys are lower-case bare types with no parameters, because getExtensionFromMime lowercases
	 * the type and strips its parameters before the lookup. A key with upper case would never
	 * match.
	 */
	private static final Map<String, String> EXTENSIONS = new HashMap<String, String>();
	static {
		EXTENSIONS.put("application/pdf", ".pdf");
		EXTENSIONS.put("image/png", ".png");
		EXTENSIONS.put("image/jpeg", ".jpg");
		// Both jpeg spellings give the same ".jpg".
		EXTENSIONS.put("image/jpg", ".jpg");
		EXTENSIONS.put("image/gif", ".gif");
		EXTENSIONS.put("image/svg+xml", ".svg");
		EXTENSIONS.put("text/html", ".html");
		EXTENSIONS.put("text/plain", ".txt");
		EXTENSIONS.put("text/csv", ".csv");
		EXTENSIONS.put("application/rtf", ".rtf");
		EXTENSIONS.put("application/msword", ".doc");
		EXTENSIONS.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
		EXTENSIONS.put("application/vnd.ms-excel", ".xls");
		EXTENSIONS.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
		EXTENSIONS.put("application/vnd.ms-powerpoint", ".ppt");
		EXTENSIONS.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx");
		EXTENSIONS.put("application/vnd.oasis.opendocument.text", ".odt");
		EXTENSIONS.put("application/vnd.oasis.opendocument.spreadsheet", ".ods");
		EXTENSIONS.put("application/x-vnd.oasis.opendocument.spreadsheet", ".ods");
		EXTENSIONS.put("application/zip", ".zip");
	}

	/**
	 * "application/pdf; charset=binary" gives ".pdf". A null or unknown type gives ".bin".
	 */
	public static String getExtensionFromMime(String mime) {
		if (mime == null) return ".bin";
		// Only the text before the first ';' counts, so "Image/PNG ; q=1" becomes "image/png" and
		// gives ".png". An empty string splits to one empty element, misses the table and gives
		// ".bin".
		String type = mime.split(";")[0].trim().toLowerCase(Locale.ROOT);
		String ext = EXTENSIONS.get(type);
		return (ext == null) ? ".bin" : ext;
	}
}
