/*
 * Static helpers for a client of one remote web service, plus small device, locale and file
 * utilities. Each request method builds a device id by hashing the device name with a second
 * value, takes a minute-precision timestamp, and signs it with SHA-1 over the id, an optional
 * letter, SHARED_KEY and the timestamp. Reads go through fetchUrlGet or fetchUrlPost and return
 * the raw body, or a fallback string such as "[]" or "-1". Notify-only calls go through fetchUrl,
 * which runs DownloadFilesTask in the background. On failure that task records a pending request
 * in the shared static DataSQL, so callers set up data before calling fetchUrl. The synchro
 * methods parse JSON responses into that same store.
 */
package lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mock_connections.MyHttpClient;

import net.beldelix.bbs.Splash;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	// global
	private static String IMAGE_DIRECTORY_NAME = "icofb_cache";
	
	/**
	 * The default base URL applies only when the system property is absent at class load.
	 */
	public static String SERVER_URL = System.getProperty("bbs.server.url", "https://server.example/");	
	private static String UNSECURE_SERVER_URL = "http://server.example/";
			
	/**
	 * These endpoints are concatenated once during static initialisation, so reassigning
	 * SERVER_URL later does not change them.
	 */
	private static String API_URL = SERVER_URL + "apps_service/api_a.php?v2";
	public static String CONTENT_URL = SERVER_URL + "apps_service/content_a.v2.php";
	public static String ACTION_URL = SERVER_URL + "apps_service/action_a.v2.php";
	private static String AUTH_URL = SERVER_URL + "apps_service/auth.php?v2";
	public static String ICONS_URL = SERVER_URL + "apps_service/img/";
	public static String SPLASH_URL = SERVER_URL + "apps_service/img/splash.php?v2";
	private static String UPDATE_URL = UNSECURE_SERVER_URL+"farmaguia/services/update_control.php?a=cofb&d=a";

	// global key
	public static String SHARED_KEY = "SHARED_KEY_PLACEHOLDER";
	/**
	 * SHARED_KEY signs outgoing requests; PRIVATE_KEY is used only to recompute the stored user
	 * signature in checkUserInfo.
	 */
	public static String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";

	// data access
	private static DataSQL data =  null;
	
	// global contants
	public static int TIMEOUT_REQUESTS_MS = 10000;
	public static int MAX_SPLASH_DELAY = 4;
	/**
	 * When true, request URLs, parameters and responses are printed to standard output.
	 */
	private static boolean DEBUG_MODE = false;

	/**
	 * Each byte is masked to 0..255 and OR-ed with 0x100 so it always yields three hex digits;
	 * substring(1,3) keeps the last two. For example, 0x0a becomes 0x10a, then "10a", then "0a".
	 * The result is 32 lowercase hex characters.
	 */
	public static String MD5(String str){
		String result = "dummy";
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			byte[] digest = m.digest(str.getBytes());
			StringBuffer hex = new StringBuffer();
		    for (int i=0; i<digest.length; i++) {
		      hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1,3));
		    }
		    result = hex.toString();
			return result;
		} catch (NoSuchAlgorithmException e) { }
		return result;
	}

	/**
	 * Produces lowercase hex, two characters per byte, high nibble first.
	 */
	private static String convertToHex(byte[] data) { 
	    StringBuilder buf = new StringBuilder();
	    for (int i = 0; i < data.length; i++) { 
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        // The loop body runs exactly twice: first on the high nibble, then on the low nibble
	        // set at the end of the first pass. For byte 0xA7, 10 maps to 'a' and 7 maps to '7',
	        // giving "a7".
	        do { 
	            if ((0 <= halfbyte) && (halfbyte <= 9)) 
	                buf.append((char) ('0' + halfbyte));
	            else 
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = data[i] & 0x0F;
	        } while(two_halfs++ < 1);
	    } 
	    return buf.toString();
	}

	/**
	 * Uppercase hex, two digits per byte. Formatter widens a negative byte by 256, so -1 gives
	 * "FF" and 0x0F gives "0F".
	 */
	public static String bArrayToString(byte[] data) {
	  StringBuffer buf = new StringBuffer();
	  for (int i=0; i<data.length; i++) {
	    buf.append(String.format("%02X", data[i]));
	    buf.append("");
	   }
	    return buf.toString();
	}

	/**
	 * Hashes the UTF-8 bytes, unlike MD5, which uses the platform default charset. Returns 40
	 * lowercase hex characters, or "" if SHA-1 or UTF-8 is unavailable.
	 */
	public static String SHA1(String text){ 
	    MessageDigest md;  
	    try {
			md = MessageDigest.getInstance("SHA-1"); 
		} catch (NoSuchAlgorithmException e) { return ""; }
	    byte[] sha1hash;
		try {
			md.update(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) { return ""; }
	    sha1hash = md.digest();  
	    return convertToHex(sha1hash);
	}
	
	/**
	 * Uses a fixed time zone and minute precision (yyyyMMdd_HHmm). Two calls in the same minute
	 * give the same value, and therefore the same signature for the same inputs.
	 */
	public static String timeStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault());	    
    	sdf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
	    return sdf.format(new Date());		
	}

    /**
     * Fire-and-forget: the method returns at once, and a malformed URL is silently dropped. The
     * type string is "action" or "action-value" and is used only to record a pending request if
     * the call fails.
     */
    private static void fetchUrl(final String url, String type) {
    	if (url == null) return;
    	if (type == null) type = "";
    	DownloadFilesTask task = new DownloadFilesTask(type);
    	try {
			task.execute(new URL(url));
		} catch (MalformedURLException e) {}
    }

    /**
     * BasicResponseHandler turns a status of 300 or above into an exception. That exception, like
     * any connection failure, is rethrown as a generic Exception, so callers cannot tell the two
     * apart. A null URL returns "[]" without any request.
     */
    private static String fetchUrlGet(final String url) throws Exception {
    	String res = "[]";
    	if (url == null) return res;
    	if (DEBUG_MODE) System.out.println("Utils urlGet: "+url);
    	try {
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_REQUESTS_MS);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_REQUESTS_MS);
    		MyHttpClient httpClient = new MyHttpClient(httpParameters);
    		HttpGet request = new HttpGet(url);
    		request.setHeader("content-type", "application/json");
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			res = httpClient.execute(request, responseHandler);
    	} catch (Exception e) { throw new Exception("No http connection GET"); }
		if (DEBUG_MODE) System.out.println("Utils urlGet res:"+res);
    	return res;
    }

	/**
	 * Unlike fetchUrlGet, every failure is swallowed and "[]" is returned, so an error and an
	 * empty result look the same to the caller.
	 */
	private static String fetchUrlPost(final String url, List<NameValuePair> postParams){
		String res = "[]";
    	if (url == null) return res;
    	if (DEBUG_MODE) System.out.println("Utils urlPost: "+url+", params: "+postParams.toString());
    	try {
	    	BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_REQUESTS_MS);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_REQUESTS_MS);
    		MyHttpClient httpClient = new MyHttpClient(httpParameters);
    		HttpPost request = new HttpPost(url);
	    	// A form-encoded body is attached only when there is at least one parameter; otherwise
	    	// the POST has no entity.
	    	if (postParams != null && postParams.size() > 0) {	   
	    		request.setEntity(new UrlEncodedFormEntity(postParams));
	    	}	    	
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
    		res = httpClient.execute(request, responseHandler);
		} catch (Exception e) {
			if (DEBUG_MODE) System.out.println(e.getCause()+"---"+e.getMessage());
		}
		if (DEBUG_MODE) System.out.println("Utils urlPost res: "+res);
		return res;
	}

	/**
	 * Rewrites "YYYY-MM-DD hh:mm:ss" as "DD/MM/YYYY <time> hh:mm". The seconds are dropped, and
	 * text after them is kept. A null time inserts nothing, which leaves two spaces between date
	 * and clock.
	 */
	public static String changeDatetimeFormat(String datetime, String time) {
	    return datetime.replaceAll("(\\d+)-(\\d+)-(\\d+)(\\s)(\\S+):(\\S+):(\\S+)", "$3/$2/$1 "+((time == null)?"":time)+" $5:$6");    
	}

	/* auth */
	public static String auth(String user, String pass, String idD) {
		// Credentials are encrypted with MCrypt and sent as uppercase hex. The signature here
		// covers only SHARED_KEY plus the timestamp, not the device id. Any failure, including
		// encryption, returns "[]".
		if (user == null || pass == null) 
			return "[]";
		MCrypt key = new MCrypt();
		try {
			String user_enc = bArrayToString(key.encrypt(user));
			String pass_enc = bArrayToString(key.encrypt(pass));
			String timestamp = timeStamp();
			String signature = Utils.SHA1(Utils.SHARED_KEY+timestamp);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("user", user_enc));
            nameValuePairs.add(new BasicNameValuePair("pass", pass_enc));
            nameValuePairs.add(new BasicNameValuePair("idd", idD));
            nameValuePairs.add(new BasicNameValuePair("ts", timestamp));
            nameValuePairs.add(new BasicNameValuePair("sg", signature));
		    return Utils.fetchUrlPost(Utils.AUTH_URL, nameValuePairs);		    
		} catch (Exception e) {}
		return "[]";
	}

	/* push */
	public static void updateDevice(String deviceName, String type, String uid, String username, String pass, Context context) {
		// data must exist before fetchUrl, because the background task writes pending requests
		// into it on failure.
		if (data == null) data = new DataSQL(context, null, 1);
		if (uid == null || username == null || deviceName == null || type == null) return;
		// This device id hashes the name with uid, while the other calls hash it with type, so the
		// ids differ for the same device.
		String deviceID = Utils.MD5(deviceName+uid);
		String timestamp = timeStamp();
		String signature = Utils.SHA1(deviceID+"a"+Utils.SHARED_KEY+timestamp);
		Utils.fetchUrl(Utils.API_URL+"&a=check&did="+deviceID+"&scode="+type+"&uid="+uid+"&ts="+timestamp+"&sg="+signature+"&type=a", "update");
	}

	/**
	 * The task type "read-"+id makes a failed call record the pending action "read" with the
	 * message id as its value.
	 */
	public static void readMessage(String deviceName, String type, String id, Context context) {
		if (data == null) data = new DataSQL(context, null, 1);
		if (deviceName == null || id == null || type == null) return;
		String deviceID = Utils.MD5(deviceName+type);
		String timestamp = timeStamp();
		String signature = Utils.SHA1(deviceID+Utils.SHARED_KEY+timestamp);
		Utils.fetchUrl(Utils.API_URL+"&a=taken&did="+deviceID+"&mid="+id+"&ts="+timestamp+"&sg="+signature, "read-"+id);
	}

	/**
	 * type is not null-checked here; a null type is concatenated as the text "null" into the
	 * hashed id.
	 */
	public static void del(String deviceName, String type, String id, Context context) {
		if (data == null) data = new DataSQL(context, null, 1);
		if (deviceName == null || id == null) return;
		String deviceID = Utils.MD5(deviceName+type);
		String timestamp = timeStamp();
		String signature = Utils.SHA1(deviceID+Utils.SHARED_KEY+timestamp);
		Utils.fetchUrl(Utils.API_URL+"&a=del&did="+deviceID+"&scode="+id+"&ts="+timestamp+"&sg="+signature, "del");
	}

	/**
	 * Returns "-1" when inputs are missing or the GET fails; otherwise returns the raw response
	 * body.
	 */
	public static String openSecureReq(String deviceName, String type){
		if (deviceName == null || type == null) return "-1";
		String deviceID = Utils.MD5(deviceName+type);
		String timestamp = timeStamp();
		String signature = Utils.SHA1(deviceID+"i"+Utils.SHARED_KEY+timestamp);
		try {
			return Utils.fetchUrlGet(Utils.API_URL+"&a=open_secure_req&did="+deviceID+"&ts="+timestamp+"&sg="+signature+"&type=i");
		} catch (Exception e) { return "-1"; }
	}
	
	/**
	 * notFilterByType adds a bare "&f" flag to the query. Failures return "[]".
	 */
	public static String getAlerts(String deviceName, String type, boolean notFilterByType) {
		if (type == null || deviceName == null) return "[]";
		String deviceID = Utils.MD5(deviceName+type);
		String timestamp = timeStamp();
		String signature = Utils.SHA1(deviceID+"a"+Utils.SHARED_KEY+timestamp);
		String nftb = notFilterByType ? "&f" : "";
		try {
			return Utils.fetchUrlGet(Utils.API_URL+"&a=lastAlerts&did="+deviceID+"&ts="+timestamp+"&sg="+signature+"&type=a"+nftb);
		} catch (Exception e) { return "[]"; }
	}
	
	/**
	 * Expects an array of objects with keys id, t, c, d, r and ty. Any parse error, including a
	 * non-numeric id, stops the loop silently, but alerts stored before it stay stored.
	 */
	public static void synchroAlerts(String deviceName, String type, Context context, boolean notFilterByType) {
		if (data == null) data = new DataSQL(context, null, 1);
		try {
			JSONArray list = new JSONArray(getAlerts(deviceName, type, notFilterByType));
			for (int i = 0; i<list.length();i++) {
				JSONObject alert = list.getJSONObject(i);
				String id = alert.getString("id");
				String title = alert.getString("t");
				String content = alert.getString("c");
				String datetime = alert.getString("d");
				int read = alert.getInt("r");
				String alertType = alert.getString("ty");
				if (id != null && title != null && content != null)
					data.addNotification(Integer.parseInt(id), title, content, datetime, read, alertType);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Each item is an array read by position; index 5 is skipped, and the loop index i is stored
	 * as the category's order. A failure in getRemoteCategories escapes with its own message,
	 * because that call sits outside the try; only parse and store errors become "No synchro".
	 */
	public static void synchroCategories(String deviceName, String type, Context context) throws Exception {
		if (data == null) data = new DataSQL(context, null, 1);
		String remote = getRemoteCategories(deviceName, type);
		try {
			JSONArray list = new JSONArray(remote);
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i<list.length();i++) {
				JSONArray citem = list.getJSONArray(i);
				int catID = citem.getInt(0);
				ids.add(catID);
				String catTitle = citem.getString(1);
				String catTitleEs = citem.getString(2);
				String catIcon = citem.getString(3); 
				int catContentId = citem.getInt(4);
				int catActive = citem.getInt(6);
				String catDescCa = citem.getString(7);
				String catDescEs = citem.getString(8);
				String catType = citem.getString(9);
				if (catID > 0 && catTitleEs != null && catTitle != null)
					data.updateCategory(catID, catTitle, catTitleEs, catIcon, catContentId, i, catActive, catDescCa, catDescEs, catType);
			}
			// Pruning runs only on a non-empty response, so an empty list or a failed fetch never
			// deletes local categories. The kept ids are passed as a comma-separated string, for
			// example "3,7,12".
			if (list.length() > 0) {
				String idsS = TextUtils.join(",", ids);
				data.depureCategories(idsS);
			}
		} catch (Exception e) { throw new Exception("No synchro"); }
	}
	/**
	 * Each item is [id, value, parent id, value, value]. A parent given as null, or as the text
	 * "null" or "NULL", is stored as -1, and any other non-numeric parent aborts the rest of the
	 * sync silently.
	 */
	public static void synchroAreas(String deviceName, String type, Context context) {
		if (data == null) data = new DataSQL(context, null, 1);
		String remote = getRemoteAreas(deviceName, type);
		try {
			JSONArray list = new JSONArray(remote);
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i<list.length();i++) {
				JSONArray citem = list.getJSONArray(i);
				int areaID = citem.getInt(0);
				ids.add(areaID);
				String prid = citem.getString(2);
				int parentRef = (prid == null || prid.equals("null") || prid.equals("NULL")) ? -1 : Integer.parseInt(prid); 
				data.updateArea(areaID, citem.getString(1), parentRef, citem.getString(3), citem.getString(4));
			}
			if (list.length() > 0) {
				String idsS = TextUtils.join(",", ids);
				data.depureAreas(idsS);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Throws when the GET fails, unlike getRemoteAreas, which returns "[]". It also sends
	 * Splash.CURRENT_VERSION as v.
	 */
	public static String getRemoteCategories(String deviceName, String type) throws Exception {
		if (type == null || deviceName == null) return "[]";
		String deviceID = Utils.MD5(deviceName+type);
		String timestamp = timeStamp();
		String signature = Utils.SHA1(deviceID+"a"+Utils.SHARED_KEY+timestamp);
		return Utils.fetchUrlGet(Utils.API_URL+"&a=categories&did="+deviceID+"&ts="+timestamp+"&sg="+signature+"&type=a&v="+Splash.CURRENT_VERSION);
	}
	
	public static String getRemoteAreas(String deviceName, String type) {
		if (type == null || deviceName == null) return "[]";
		String deviceID = Utils.MD5(deviceName+type);
		String timestamp = timeStamp();
		String signature = Utils.SHA1(deviceID+"a"+Utils.SHARED_KEY+timestamp);
		try {
			return Utils.fetchUrlGet(Utils.API_URL+"&a=areas&did="+deviceID+"&ts="+timestamp+"&sg="+signature+"&type=a");
		} catch (Exception e) { return "[]"; }
	}

	/* locale */
	public static void setupLocale(Activity activity, String language) {
	    // Modifies the configuration of the base context's Resources in place, so later string
	    // lookups through those resources use the new language.
	    Resources res = activity.getBaseContext().getResources();
	    Configuration conf = new Configuration(res.getConfiguration());
	    conf.locale = new Locale(language);
	    res.updateConfiguration(conf, null);
	}

	/**
	 * Valid only if all four preferences exist and the stored signature equals SHA1(uid +
	 * timestamp + PRIVATE_KEY); name is checked for presence but is not part of the hash.
	 */
	public static boolean checkUserInfo(SharedPreferences preferences) {
		String name = preferences.getString("name", null);	
		String uid = preferences.getString("uid", null);
		String timestamp = preferences.getString("timestamp", null);
		String signature = preferences.getString("signature", null);
		if (name == null || uid == null || timestamp == null || signature == null) return false;
		String checkSignature = SHA1(uid+timestamp+PRIVATE_KEY);
		if (!checkSignature.equals(signature)) return false;
		return true;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed or flushed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		    final int buffer_size = 1024;
		    byte[] bytes = new byte[buffer_size];
		    for (;;){
		      int count = is.read(bytes, 0, buffer_size);
		      if (count == -1) break;
		      os.write(bytes, 0, count);
		    }
	}

	/* update */
	public static double getRemoteVersion() {
		// 0 means no version could be read: a connection error, a non-200 status or a non-numeric
		// body all end here.
		double remote = 0;
		HttpClient client = null;
		try {
 	    	BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_REQUESTS_MS);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_REQUESTS_MS);
			client = new DefaultHttpClient(httpParameters);
	    	HttpGet request = new HttpGet(UPDATE_URL);		    	
	    	request.setHeader("content-type", "text/plain");		    	
            HttpResponse response = client.execute(request);
            int responseCode = response.getStatusLine().getStatusCode();
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
    		// The body is read before the status check, and BasicResponseHandler throws for
    		// statuses of 300 or above, which the catch turns into 0.
    		String res = responseHandler.handleResponse(response);
	    	if (responseCode != 200) return 0;
	    	remote = Double.parseDouble(res);
		} catch (Exception e) {}
		finally { if (client != null) client.getConnectionManager().shutdown(); }
		if (DEBUG_MODE) System.out.println("Utils getRemoteVersion res:"+remote);
		return remote;
	}

	/**
	 * Sends each URL as a GET and ignores the body. Any non-200 status, protocol error or I/O
	 * failure calls data.addPendingReq with the action and value split from type. Always returns
	 * 0.
	 */
	private static class DownloadFilesTask extends AsyncTask<URL, Integer, Long>{

		private String type = "";
		
		public DownloadFilesTask(String t){
			type = (t == null) ? "" : t;
		}
		
	    protected Long doInBackground(URL... urls) {
	        int count = urls.length;
	        long res = 0;
	        for (int i = 0; i < count; i++) {
	        	if (DEBUG_MODE)  System.out.println("Utils Background: "+urls[i].toString());
	        	HttpGet request = new HttpGet(urls[i].toString());
		    	BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Utils.TIMEOUT_REQUESTS_MS);
				HttpConnectionParams.setSoTimeout(httpParameters, Utils.TIMEOUT_REQUESTS_MS);
		    	HttpClient httpClient = new DefaultHttpClient(httpParameters);
	    		request.setHeader("content-type", "application/text");
	    		// process type
	    		String[] typeParts = type.split("-");
	    		String action = typeParts.length > 0 ? typeParts[0] : "";
	    		String value = typeParts.length > 1 ? typeParts[1] : "";
	            try {
	            	HttpResponse response = httpClient.execute(request);
	            	int responseCode = response.getStatusLine().getStatusCode();
	            	if (responseCode != 200) {
			    		data.addPendingReq(action, value); 
			    		if (DEBUG_MODE)  System.out.println("Utils Background res: nok");
	            	} else {
	            		if (DEBUG_MODE)  System.out.println("Utils Background res: ok");
	            	}
	            } catch (ClientProtocolException e) { 
	            	// protocol error
	            	data.addPendingReq(action, value);
		    		if (DEBUG_MODE)  System.out.println("Utils Background res: nok");
	            }
	            catch (IOException e) { 
	            	// no connection
	            	data.addPendingReq(action, value);
		    		if (DEBUG_MODE)  System.out.println("Utils Background res: nok");
	            }
	            finally { httpClient.getConnectionManager().shutdown(); }
	        }
	        return res;
	    }

	    protected void onProgressUpdate(Integer... progress) {
	    }

	    protected void onPostExecute(Long result) {
	    }
	}

	/**
	 * NFD splits an accented letter into its base letter plus a combining mark, and the ASCII
	 * filter then drops the mark, so "é" becomes "e". Other non-ASCII characters are removed
	 * entirely. A null input makes normalize throw, and null is returned.
	 */
	public static String stripAccents(String s) {
	    try {
	    	s = Normalizer.normalize(s, Normalizer.Form.NFD);
	    	s = s.replaceAll("[^\\p{ASCII}]", "");
	    	return s;
	    }
	    catch(Exception ex) { return s; }
	}
	
	public static String generateDeviceId(Context context){
		 WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 String mac = wm.getConnectionInfo().getMacAddress();
		 // Since Android 6 every device answers the same placeholder MAC: the device's own id tells them apart
		 if (mac == null || mac.equals("02:00:00:00:00:00")) mac = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		 // If neither a MAC nor ANDROID_ID is available, a fixed string is hashed, so all such
		 // devices get the same id. The result is always a 32-character MD5 hex string.
		 if (mac == null) mac = "000000000000000";
		 return Utils.MD5(mac);
	}
		
	/**
	 * Returns null if the folder cannot be created. File names have second precision, so two calls
	 * within the same second return the same path.
	 */
	public static Uri getOutputMediaFileUri(){
	      File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);
	      // Create the storage directory if it does not exist
	      if (! mediaStorageDir.exists()){
	          if (! mediaStorageDir.mkdirs()) return null;
	      }
	      // Create a media file name
	      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		  return Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg"));
	    }

	/**
	 * Builds a separate context for the language, so unlike setupLocale the activity's own
	 * configuration is left unchanged.
	 */
	@SuppressLint("NewApi")
	public static String getStringByLocale(Activity activity, int resId, String language) {
	    Configuration config = new Configuration(activity.getResources().getConfiguration());
	    config.setLocale(new Locale(language));
	    return activity.createConfigurationContext(config).getResources().getString(resId);
	}

	@SuppressLint("NewApi")
	public static String getStringByLocale(Context context, int resId, String language) {
	    Configuration config = new Configuration(context.getResources().getConfiguration());
	    config.setLocale(new Locale(language));
	    return context.createConfigurationContext(config).getResources().getString(resId);
	}
}
