/*
 * Builds and sends one HTTP call over HttpURLConnection. The caller sets the method, url, form
 * parameters and an optional target file, then calls execute or uploadFile. Either one opens a
 * connection that carries the session headers from getHeaders, writes the body and hands the
 * connection to answer. answer reads the body, checks the signature of a 200 answer, and then
 * either saves the body to a file or returns it as text in a Response. An IOException becomes a
 * Response with code 0 rather than a thrown exception, and any connection that was opened is
 * disconnected.
 */
package lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One signed call to the mobile API. The session headers go with every call, and the answer's
 * x-cofb-rts / x-cofb-rsg signature is checked unless ignoreSignResponse() was called.
 */
public class Request {

	/**
	 * This is the only code Response.success accepts. RESPOSE_BAD_SIGN is negative, so it can't
	 * clash with a real HTTP status.
	 */
	public static final int RESPOSE_OK = 200;
	public static final int RESPOSE_BAD_SIGN = -2;

	private Context context;
	private String method;
	private String url;
	/**
	 * Pairs are kept in insertion order, so duplicate keys are all sent, in the order they were
	 * added.
	 */
	private List<String[]> params = new ArrayList<String[]>();
	/**
	 * Only a 200 answer is ever checked; turning this off lets answers that carry no signature,
	 * such as plain image files, through.
	 */
	private boolean checkSign = true;
	// set by isImage / isPDF / isDocument: the body is saved to getFilesDir()/fileName + extension
	private String fileName = null;
	/**
	 * When fileName is set and this is null, the extension is taken from the answer's
	 * Content-Type.
	 */
	private String fileExtension = null;

	public Request(Context context, String method, String url) {
		this.context = context;
		this.method = method;
		this.url = url;
	}

	public void addParam(String key, String value) {
		params.add(new String[] { key, value });
	}

	/**
	 * Each of isImage, isPDF and isDocument overwrites the previous file choice, so the last one
	 * called before execute decides.
	 */
	public void isImage(String name) {
		fileName = name;
		fileExtension = ".png";
	}

	public void isPDF(String name) {
		fileName = name;
		fileExtension = ".pdf";
	}

	// the extension comes from the answer's Content-Type, unless the name already ends with it
	public void isDocument(String name) {
		fileName = name;
		fileExtension = null;
	}

	public void ignoreSignResponse() {
		checkSign = false;
	}

	/**
	 * This check runs before each call, so an offline device gets a code 0 Response without a
	 * connection being opened.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public Response execute() {
		if (!isNetworkAvailable()) return new Response(0, "No network connection");
		HttpURLConnection conn = null;
		try {
			String query = encodeParams();
			// The comparison ignores case. Any other method is sent with its parameters in the
			// query string, and HttpURLConnection uses GET by default.
			boolean post = method.equalsIgnoreCase("post");
			String target = url;
			// Joins with '&' when the url already has a query: "/list?x=1" with a=2 becomes
			// "/list?x=1&a=2".
			if (!post && query.length() > 0) target += (target.contains("?") ? "&" : "?") + query;
			// open sets all headers before the POST branch takes the output stream, after which
			// request properties can no longer change.
			conn = open(target);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			}
			return answer(conn);
		} catch (IOException e) {
			return new Response(0, e.getMessage());
		} finally {
			// This runs only after answer has read the whole body, so disconnecting loses nothing.
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Posts the picture behind uri as the multipart part "photo".
	 */
	public Response uploadFile(Uri uri) {
		if (!isNetworkAvailable()) return new Response(0, "No network connection");
		HttpURLConnection conn = null;
		try {
			// The whole file is read into memory before connecting, so the file's size bounds the
			// heap this call uses.
			InputStream in = context.getContentResolver().openInputStream(uri);
			byte[] bytes = readAll(in);
			in.close();
			String type = context.getContentResolver().getType(uri);
			if (type == null) type = "application/octet-stream";
			// The boundary is made different on each call by using the clock.
			String boundary = "----bbs" + System.currentTimeMillis();
			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream os = conn.getOutputStream();
			// The part header, the raw file bytes and the closing boundary are written in that
			// order. The trailing "--" on the last line ends the multipart body.
			os.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"photo\"; filename=\"" + uri.getLastPathSegment() + "\"\r\n"
					+ "Content-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
			os.write(bytes);
			os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			os.close();
			return answer(conn);
		} catch (IOException e) {
			return new Response(0, e.getMessage());
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private HttpURLConnection open(String target) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		conn.setConnectTimeout(Utils.TIMEOUT_REQUESTS_MS);
		conn.setReadTimeout(Utils.TIMEOUT_REQUESTS_MS);
		// Headers are rebuilt for every connection, so each call gets a fresh timestamp and
		// signature.
		for (Map.Entry<String, String> header : getHeaders(context).entrySet())
			conn.setRequestProperty(header.getKey(), header.getValue());
		return conn;
	}

	private Response answer(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// For 4xx and 5xx answers the body comes from the error stream, which can be null. A
		// missing body is treated as zero bytes, so the later steps still run.
		InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
		byte[] body = (in == null) ? new byte[0] : readAll(in);
		if (in != null) in.close();
		if (code == RESPOSE_OK && checkSign) {
			String rts = conn.getHeaderField("x-cofb-rts");
			String rsg = conn.getHeaderField("x-cofb-rsg");
			// The expected signature is SHA1 of the answer timestamp, the hex MD5 of the exact
			// body bytes and the shared key, joined in that order. A missing header or a mismatch
			// replaces the whole answer with RESPOSE_BAD_SIGN, and the body is dropped.
			if (rts == null || rsg == null || !rsg.equals(Utils.SHA1(rts + md5(body) + Utils.SHARED_KEY)))
				return new Response(RESPOSE_BAD_SIGN, "Bad response signature");
		}
		// This comes after the signature check, so a refused answer is never written to disk. A
		// non-200 answer is returned as text even when a file was asked for.
		if (code == RESPOSE_OK && fileName != null) {
			String ext = (fileExtension != null) ? fileExtension : MimeTypeUtils.getExtensionFromMime(conn.getContentType());
			// This avoids a doubled extension: "fact.pdf" with ".pdf" stays "fact.pdf", while
			// "fact" becomes "fact.pdf". The Response text is then the saved name, not the body.
			String name = fileName.endsWith(ext) ? fileName : fileName + ext;
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
			out.write(body);
			out.close();
			return new Response(code, name);
		}
		return new Response(code, new String(body, "UTF-8"));
	}

	private String encodeParams() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (sb.length() > 0) sb.append('&');
			// Keys and values are form-encoded in UTF-8, so a space becomes '+'.
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) bos.write(buffer, 0, n);
		return bos.toByteArray();
	}

	// lowercase hex MD5 of the raw bytes (Utils.MD5 only takes text)
	private static String md5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			// %02x on a signed byte still gives exactly two hex digits (a byte of -1 gives "ff"),
			// so a digest becomes 32 characters.
			for (byte b : digest) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The session headers of a signed call; WebViews load API pages with them too. The map is a
	 * new mutable one, so callers may add their own.
	 */
	public static Map<String, String> getHeaders(Context context) {
		// Reads the same Profile preferences that User writes at login, so a logout or a new login
		// changes the headers of the next call.
		SharedPreferences profile = context.getSharedPreferences("Profile", Context.MODE_PRIVATE);
		String uid = profile.getString("uid", "");
		String ts = Utils.timeStamp();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-cofb-uid", uid);
		headers.put("x-cofb-session", profile.getString("timestamp", ""));
		headers.put("x-cofb-token", profile.getString("signature", ""));
		headers.put("x-cofb-ts", ts);
		// The request signature covers only the uid and this call's timestamp. An empty uid still
		// yields a signature.
		headers.put("x-cofb-sg", Utils.SHA1(uid + ts + Utils.SHARED_KEY));
		headers.put("x-cofb-lang", profile.getString("lang", "ca"));
		return headers;
	}

	/**
	 * The same values as getHeaders as query text, "uid=..&session=..&token=..&ts=..&sg=..&lang=..".
	 */
	public static String getUrlSignature(Context context) {
		Map<String, String> headers = getHeaders(context);
		// The order is fixed, and every value comes from one getHeaders map, so ts and sg share a
		// single timestamp.
		String[] names = { "uid", "session", "token", "ts", "sg", "lang" };
		StringBuilder sb = new StringBuilder();
		try {
			for (String name : names) {
				if (sb.length() > 0) sb.append('&');
				sb.append(name).append('=').append(URLEncoder.encode(headers.get("x-cofb-" + name), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) { }
		return sb.toString();
	}
}
