/*
 * Builds the URLs for the app's server and runs requests against it, and shows a loading dialog
 * that callers open and close around that work. Each request method builds a Request for one
 * endpoint with a method string, adds parameters or marks the expected response type, then returns
 * the Response from execute or uploadFile. The many URL methods only build strings for pages that
 * are loaded elsewhere. secureIfNeeded adds a signature to document and billing links. validURL
 * checks whether a link belongs to one of the accepted hosts.
 */
package lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import net.beldelix.bbs.R;
import net.beldelix.bbs.Splash;

public class API {

	/**
	 * Read once from the system property bbs.api.host, with a fixed default when that property is
	 * not set.
	 */
	public static String HOST_URL = System.getProperty("bbs.api.host", "https://main.example");
	
	/**
	 * Computed once when the class is initialised. Assigning HOST_URL later does not change it, so
	 * every endpoint below keeps the first host.
	 */
	public static String API_URL = HOST_URL+"/mobileapi/v1";
	
	/**
	 * A single non-cancelable dialog per instance. showLoader and hideLoader open and dismiss this
	 * same object, so calls must come in pairs on one API instance.
	 */
	private ProgressDialog loader;
	private User user = null;
	private Context context;
		
	/**
	 * Creates the User store and the dialog from the given Context. The dialog uses a Context, so
	 * an Activity context is the one that can display it.
	 */
	public API(Context c){
		this.context = c;			
		this.user = new User(this.context);
		
		this.loader = new ProgressDialog(this.context);
		this.loader.setMessage(c.getText(R.string.loading));
		this.loader.setCancelable(false);		
	}
	
	
	
	/**
	 * Any path under these hosts passes; a host whose name only begins with one of them does not.
	 * A null url throws NullPointerException.
	 */
	public static boolean validURL(String url){
		return onHost(url, HOST_URL) ||
				onHost(url, "https://staging.example") || 
				onHost(url, "https://site.example") || 
				onHost(url, "https://portal.example") ;
	}

	/** url is host itself or goes on after it with a path, query or fragment. */
	private static boolean onHost(String url, String host){
		return url.startsWith(host) && (url.length() == host.length() || "/?#".indexOf(url.charAt(host.length())) >= 0);
	}
	
	public Context getContext(){
		return this.context;
	}
	
	public ProgressDialog getLoader(){
		return this.loader;
	}
	
	public void setDialogMessage(String msg){
		this.loader.setMessage(msg);
	}
	
	public void showLoader(){
		this.loader.show();
	}

	public void hideLoader(){
		this.loader.dismiss();
	}
	
	//================================================================================
	// User Pic
	//================================================================================	
	
	public Response userUploadPic(Bitmap bm, String lastupdate) {
		
		String url = "";	
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the bytes. The whole image is
		// held in memory before it is encoded.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos); //bm is the bitmap object   
		byte[] b = baos.toByteArray(); 
         
		// Base64.DEFAULT inserts line breaks into the output. The server receives this text as the
		// "photo" form field.
		String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
         
		url = API.API_URL + "/user/upload/pic";
		Request r = new Request(this.context,"post", url);
		
		r.addParam("photo", encodedImage);
		
		return r.execute();
	}
	
	public Response getSplashInfo(){
		
		String url = "";
		
		// Sends the app's own Splash.CURRENT_VERSION so that the server can reply for this build.
		url = API.API_URL + "/splash/data/android/icofbapp?v=" + Splash.CURRENT_VERSION;
		Request r = new Request(this.context, "get", url);
		
		return r.execute();
	}
	
	public Response uploadProfilePicture(Uri imgUri){
		
		String url = "";		
		
		url = API.API_URL + "/user/upload/pic";
		// Uses the same endpoint as userUploadPic but sends the file at the Uri through uploadFile
		// instead of as a Base64 field. The method string is "none" because uploadFile builds the
		// request itself.
		Request r = new Request(this.context,"none", url);
		
		return r.uploadFile(imgUri);
	}
		   
	// get pic of user
	public Response userPic(String userPic){
		
		String url = "";
		
		boolean finish = false;
		
		url = API.API_URL + "/user/info/pic/" + userPic ;
		Request r = new Request(this.context,"get", url);
		// The response is marked as an image and given the name from getProfilePicName(false), so
		// its result is tied to the user's stored profile picture name.
		r.isImage(this.user.getProfilePicName(finish));
		
		return r.execute();
	}		
	
	
	
	// get QR pic of user
	public Response userPicQR(){
		
		String url = "";
		
		// Asks for a 500-pixel QR code on a white background. The response is marked as an image
		// under the user's QR picture name.
		url = API.API_URL + "/user/info/qr?whiteBackground=1&size=500";
		Request r = new Request(this.context,"get", url);
		r.isImage(this.user.getQRPicName(false));
		
		return r.execute();
	}
	
	
		
	
	public String userProfileURL(){ 
		return API.API_URL + "/html/user/profile";
	
	}
	
	public String userVisitCardURL(){ 
		return API.API_URL + "/html/user/visit_card";
	}
	//================================================================================
	// Login
	//================================================================================
	public Response login(final String username, final String password) throws Exception{
		
		String url = ""; 
		
		MCrypt m = new MCrypt();
		// Both credentials are encrypted with MCrypt and turned into strings before they are
		// posted. A failure in encryption propagates as the declared Exception.
		String usr = Utils.bArrayToString( m.encrypt( username )  );
		String psw = Utils.bArrayToString( m.encrypt( password )  );
		
		url = API.API_URL + "/public/user/auth/bbs";
		
		Request r = new Request(this.context,"post", url);
		
		r.addParam("username", usr);
		r.addParam("password", psw);
		
		return r.execute();
		
	}


	
	public String newsListURL(String idc){
		
		return API.API_URL + "/news/list/" + idc;
		
	}
	
	public String newsDetailURL(String idn){
		
		return API.API_URL + "/news/detail/" + idn;
		
	} 
	
	public String registrationSelectorURL(String type){
	
		// A null or empty type gives ".../html/activity". Type "x" gives ".../html/activity/x".
		return API.API_URL + "/html/activity"+ (type != null && type.length() > 0 ? "/"+type:"")+"";
	
	}
	
	public String dailyActivitiesURL(){
	
		return API.API_URL + "/html/activity/daily";
	
	}
	
	
	
	public String contactURL(){
	
		return API.API_URL + "/html/data/contact";
	
	}
	
	//================================================================================
	// Card
	//================================================================================
	
	public String userCardURL(){
		return API.API_URL + "/user/info/card";
	}
		
	public Response userCard(){ 
		
		String url = ""; 
		
		url = API.API_URL + "/user/info/card";
		Request r = new Request(this.context,"get", url);
		
		// The PDF is stored under the name "carnet". This is the only request in this class that
		// calls ignoreSignResponse.
		r.isPDF("carnet");
		
		r.ignoreSignResponse();
		
		return r.execute();
	}
	

	
	public boolean connectionAvailable(){
		
		// The Request is built only to reach isNetworkAvailable. Nothing is sent to API_URL.
		return new Request(this.context,"get", API.API_URL).isNetworkAvailable();
		
	}
	
	//================================================================================
	// 	Certificate
	//================================================================================ 
	public Response getCertificate(String organizing_college){ 
		
		String url = ""; 
		
		url = API.API_URL + "/html/activity/certificate/" + organizing_college;	         
		Request r = new Request(this.context, "get", url);
		
		r.isPDF("certificate");
		return r.execute();
	}
	
	
	public Response getActivityDocument(String organizing_college, String idc) {
				
		String url = ""; 
		url = API.API_URL + "/html/activity/document/"+organizing_college+"/"+ idc ;
		
		Request r = new Request(this.context, "get", url);
		// The document name joins the two arguments with no separator. For example, college "12"
		// and idc "5" give "doc125".
		r.isDocument("doc"+organizing_college+idc);
		
		return r.execute();
		
	}
	
	public String activitiesURL(){
		
		return API.API_URL + "/html/activity/list";
		
	}
	
	public String appointmentsURL(){
		
		return API.API_URL + "/html/appointments/index";
		
	}
	
	public String appointmentsListURL(){
		
		return API.API_URL + "/html/appointments/my_list";
		
	}
					
	public String activitiesDetailURL(String idAct){
			
		return API.API_URL + "/html/activity/detail/"+idAct;
		
	}
					
	public String activitiesRegistrationURL(String id){
				
		return API.API_URL + "/html/activity/registration/"+ id ;
				
	}
	
	public String collegiateListURL(String qparameters){
		
		return API.API_URL + "/html/collegiate/list?" + qparameters ;
				
	}
	
	public String dguideListURL(String qparameters){
		
		return API.API_URL + "/html/dispensation_guide/list?" + qparameters ;
				
	}
	
	public String dguideDetailURL(String dispensaction_guide_id){
		
		return API.API_URL + "/html/dispensation_guide/detail/" + dispensaction_guide_id;
				
	}
	
	
	public String billingtURL(){
		
		return API.API_URL + "/html/billing/index" ;
		
	}
	
	public String billingtDetailURL(String path){
		
		return API.API_URL + "/html/billing/detail?path=" + path;
				
	}
	
	public String billingDocURL(String path){		
		
		return API.API_URL + "/html/billing/document?path="+ path;
				
	}
	
	public Response billingDoc(String path){
		 
		String url = API.API_URL + "/html/billing/document?path="+ path;
		
		System.out.println(url);
		Request r = new Request(this.context, "get", url);
		// Every '/' is removed from path to form the document name. For example, "a/b.pdf" becomes
		// "ab.pdf". A null path throws NullPointerException when the URL is built.
		r.isDocument(path.replaceAll("/", ""));
		
		return r.execute();
	}
	
	//================================================================================
	// Secure ID
	//================================================================================ 
	public Response openSecureId(){ 
		
		String url = ""; 
		
		url = API.API_URL + "/user/info/open_secure_id";	       
		
		Request r = new Request(this.context, "get", url);
		
		return r.execute();
	}
	
	/**
	 * Only two kinds of URL are changed. A document/show link is rewritten to the public route and
	 * signed. A billing document link is signed as it is. Any other action is returned unchanged.
	 */
	public String secureIfNeeded(String action){
		
		boolean sign = false;
				
		if(action.startsWith(API_URL+"/document/show")) {
			// replace rewrites every occurrence of "document/show" in the string, not only the one
			// after API_URL.
			action = action.replace("document/show", "public/document/show");
			sign = true;
		}
		else if(action.startsWith(API_URL+"/html/billing/document")) sign = true;
		
		
		if (sign){									

			String signature = Request.getUrlSignature(this.context);
			// The signature is added as a query part. For example,
			// ".../html/billing/document?path=a" becomes ".../html/billing/document?path=a&"
			// followed by the signature, and a URL without '?' gets '?' instead of '&'.
			action += ((action.contains("?")) ? "&" : "?") + signature;
		}
		
		return action;
	}
	
}
