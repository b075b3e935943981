/*
 * Shows the logged-in user's profile screen: a profile picture and QR code loaded by background
 * tasks, a list of personal and session rows, and actions to replace the picture, remove
 * fingerprint credentials or log out. A new picture comes from the camera or the gallery and
 * reaches onActivityResult, and UploadProfilePicTask then uploads it. On success it shows a scaled
 * copy and records its Uri in returnWithUri and picChanged, which onBackPressed returns to the
 * caller. The camera path keeps its output Uri in a static field between launching the camera and
 * handling the result.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lib.API;
import lib.CustomAdapterSettings;
import lib.DataSQL;
import lib.FingerPrintAuthHelper;
import lib.FingerPrintDialog;
import lib.GetProfileTask;
import lib.GetQRTask;
import lib.PermissionManager;
import lib.Request;
import lib.Response;
import lib.User;
import lib.Utils;

import objects.Category;
import objects.HomeCategory;

@SuppressWarnings("deprecation")
public class Settings extends Activity{

	public static int CARD_REMOTE_PAGE=2000;
	public static int ACTIVITY_DETAIL_PAGE=2001;
	public static int ACTIVITY_REGISTRATION_PAGE=2002;
	public static int COLLEGIATES_REMOTE_PAGE=2003;
	public static int DGUIDE_REMOTE_PAGE=2004;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * gallery pick from a camera capture.
	 */
	static final int SELECT_PICTURE=1034;
	static final int TAKE_PICTURE=1035;
	
	/**
	 * Static, so the first Settings in the process creates the DataSQL and later instances reuse
	 * it; closeSession deletes stored notifications through it.
	 */
	private static DataSQL data;
	
	CustomAdapterSettings adaptorOptions;
	ListView options;	
	/**
	 * List rows; the array has 8 entries when fingerprint login is available with a saved
	 * username, otherwise 7.
	 */
	HomeCategory[] itemsMenu;

	ImageView profile;
	ImageView qr;
	Dialog uploadDialog;
	GetProfileTask uploadingPicture;
	GetQRTask qrTask;
	
	/**
	 * Set when the camera is launched and read back in onActivityResult for TAKE_PICTURE; being
	 * static, it is still set if this activity is recreated while the camera app is in front, as
	 * long as the process lives.
	 */
	private static Uri fileUri;	
	/**
	 * Uri handed back to the caller by onBackPressed; assigned only after a successful upload, and
	 * picChanged gates its use.
	 */
	private Uri returnWithUri=null;
	boolean picChanged=false;
	FirebaseAnalytics mFirebaseAnalytics;
	
	User user;
	API api;
	PermissionManager pm;
	
	FingerPrintAuthHelper fingerPrintAuthHelper;
	boolean useFingerPrint=false;
	/**
	 * idc value that marks the fingerprint row; the click listener and the success callback find
	 * the row by this id, not by its position.
	 */
	public static int FINGER_ROW_ID=6;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved "lang" preference, default "ca", is applied before the layout is inflated.
		Utils.setupLocale(this, getSharedPreferences("Profile",Context.MODE_PRIVATE).getString("lang", "ca"));

		setContentView(R.layout.settings_v2);
		user=new User(this);
		api=new API(this);
		if(data==null)
			data=new DataSQL(this, null, 1);
		pm=new PermissionManager(this);
		// finish() does not return, so the rest of onCreate still runs for this instance after
		// Login is started.
		if(!user.isLogged()){
			Intent nextScreen = new Intent(this.getBaseContext(), Login.class);
			startActivity(nextScreen);
			finish();
		}
		TextView title=(TextView)findViewById(R.id.textHeader);
		title.setText(R.string.settings);
		
		TextView right=(TextView)findViewById(R.id.rightTx);
		right.setVisibility(View.VISIBLE);
		right.setText(R.string.card);
		// The header's right-hand text opens the user's card in PdfViewer, in landscape with the
		// navigation bar hidden.
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent j = new Intent();
				j.setClass(Settings.this, PdfViewer.class);
				j.putExtra("type","user_card");
				j.putExtra("title",R.string.card);
				j.putExtra("landscapeMode",true);
				j.putExtra("hideNavBar",true);
				
				startActivity(j);
			}
		});
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "Perfil", null);

		// Picture-source chooser shown when the profile image is tapped; UploadProfilePicTask
		// dismisses it once an upload starts.
		uploadDialog=new Dialog(this);
		uploadDialog.setContentView(R.layout.dialog_profile_pic);
		uploadDialog.setTitle(R.string.selectAPicture);
		
		LinearLayout cameraSelect=(LinearLayout)uploadDialog.findViewById(R.id.cameraSelect);
		LinearLayout gallerySelect=(LinearLayout)uploadDialog.findViewById(R.id.gallerySelect);
		cameraSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// create Intent to take a picture and return control to the calling application
			     Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			     // If no output file can be created, fileUri is null and the camera is not
			     // launched.
			     fileUri = Utils.getOutputMediaFileUri(); // create a file to save the image
			     // A VmPolicy built with no detect options turns off StrictMode VM checks for the
			     // process, so handing this Uri to the camera app is not reported by those checks.
			     StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			     StrictMode.setVmPolicy(builder.build());
			     if(fileUri!=null){
				     intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name

				     // start the image capture Intent
				     startActivityForResult(intent, TAKE_PICTURE);
			     }
			}
		});
		gallerySelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The crop extras ask for a 150x150 square JPEG; whatever the picker returns is
				// read from data.getData() in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*"); 
                intent.putExtra("crop", "true"); 
                intent.putExtra("outputX", 150); 
                intent.putExtra("outputY", 150); 
                intent.putExtra("aspectX", 1); 
                intent.putExtra("aspectY", 1); 
                intent.putExtra("scale", true); 
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
                
                startActivityForResult(intent, SELECT_PICTURE);
			}
		});
		profile=(ImageView)findViewById(R.id.profilePic);
		profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadDialog.show();
			}
		});
		
		qr=(ImageView)findViewById(R.id.qrPic);
		qr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openQRAccess();
			}
		});
		// Both loaders start at once; onBackPressed cancels them without interrupting, while
		// closeSession and a finishing onStop interrupt them.
		uploadingPicture=new GetProfileTask(this,profile);
		uploadingPicture.execute();
		TextView qrText=(TextView)findViewById(R.id.qrText);
		qrTask=new GetQRTask(this, qr, null, qrText);
		qrTask.execute();
		qrText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openQRAccess();
			}
		});
		// useFinger is true only when the helper initializes and already holds a saved username;
		// any exception thrown by the helper leaves it false and leaves the fingerprint row out.
		boolean useFinger=false;
		try {
			fingerPrintAuthHelper = new FingerPrintAuthHelper(this);
			if(fingerPrintAuthHelper.init()){
				useFingerPrint=true;
				
			}
			useFinger=useFingerPrint && (fingerPrintAuthHelper.getUsename()!=null ? true:false);
		} catch (Exception e) {
		}
		// Rows 0 and 4 are section headers (id -1). Rows 1-3 and 5 show profile and session data,
		// and rows 3 and 5 share id 3, so a click on them does nothing. The fingerprint row, when
		// present, sits at index 6 and moves close session to 7.
		itemsMenu=new HomeCategory[useFinger ? 8:7];
		itemsMenu[0]=new HomeCategory(-1, R.string.personalData, 0, 0, 0, "");
		itemsMenu[1]=new HomeCategory(1, R.string.name, user.getName(), 0, 0, "");
		itemsMenu[2]=new HomeCategory(2, R.string.surname, user.getSurname(), 0, 0, "");
		itemsMenu[3]=new HomeCategory(3, R.string.ncol, user.getCollegiateNumber(), 0, 0, "");
		itemsMenu[4]=new HomeCategory(-1, R.string.sessionData, 0, 0, 0, "");
		itemsMenu[5]=new HomeCategory(3, R.string.last_login, user.getLastSessionDate(), 0, 0, "");
		if(useFinger){
			itemsMenu[6]=new HomeCategory(FINGER_ROW_ID, R.string.fingerPrint_auth, Utils.getStringByLocale(this, R.string.user_pass_saved,user.getLang()), 0, 0, "");
			itemsMenu[7]=new HomeCategory(7, R.string.closeSession, Utils.getStringByLocale(this, R.string.closeSession,user.getLang()), 0, 0, "");
		}else{
			itemsMenu[6]=new HomeCategory(7, R.string.closeSession, Utils.getStringByLocale(this, R.string.closeSession,user.getLang()), 0, 0, "");
		}
		options=(ListView)findViewById(R.id.list);
		
		adaptorOptions = new CustomAdapterSettings(this, R.layout.settings_row, itemsMenu);
		options.setAdapter(adaptorOptions);
		// Clicks dispatch on the row's idc: the fingerprint row reads the stored credentials by
		// fingerprint, id 7 logs out, and every other row is ignored.
		options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HomeCategory tmp=(HomeCategory)parent.getItemAtPosition(position);
				
				if(tmp.idc==FINGER_ROW_ID){
					// The read starts before the dialog is shown; the dialog is kept in a field so
					// the success callback and onDestroy can cancel it.
					fingerPrintAuthHelper.getPassword(new CancellationSignal(), getAuthListener(true));
					dialog=new FingerPrintDialog(true) {
						
						@Override
						public void cancelClicked() {
						}
					};
					dialog.showDialog(Settings.this);
				}else if(tmp.idc==7){
					closeSession();
				}
			}
		});
	}
	/**
	 * Opens the QR access page in WebContainer through a Category that carries the localized
	 * title, Home.QR_PAGE and the profile URL from the API.
	 */
	void openQRAccess(){
		Intent i = new Intent();
		i.setClass(this, WebContainer.class);
		i.putExtra("Category",
				new Category(1, Utils.getStringByLocale(this, R.string.qrAccess,user.getLang()), null, Home.QR_PAGE, 0, null, null, 0, api.userProfileURL()));
		startActivity(i);
	}
	/**
	 * With isGetPass true, a successful read closes the dialog, deletes the stored credentials and
	 * drops the fingerprint row from the list; failures and help messages only show a toast.
	 */
	private FingerPrintAuthHelper.Callback getAuthListener(final boolean isGetPass){
		return new FingerPrintAuthHelper.Callback() {

			@Override
			public void onSuccess(String username, String password) {
				if(isGetPass){
					if(dialog!=null)
						dialog.cancel();
					fingerPrintAuthHelper.deleteSavedData();
					// rebuild the menu without the fingerprint row
					HomeCategory[] tmp=new HomeCategory[itemsMenu.length-1];
					for(int i=0,j=0;i<itemsMenu.length;i++){
						if(itemsMenu[i].idc!=FINGER_ROW_ID){
							tmp[j++]=itemsMenu[i];
						}
					}
					CustomAdapterSettings a = new CustomAdapterSettings(Settings.this, R.layout.settings_row, tmp);
					options.setAdapter(a);
					a.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(Settings.this, message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onHelp(int helpMsgId, String helpString) {
				Toast.makeText(Settings.this, helpString, Toast.LENGTH_LONG).show();
			}
		};
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		    // Only the storage request is handled: a denial, or a cancelled request with empty
		    // results, shows the permission error, and a grant needs no action here.
		    case PermissionManager.PERMISSION_STORAGE: {
		        // If request is cancelled, the result arrays are empty.
		        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
		        } else {
		        	pm.errorNotPermission();
		        }
		        return;
		    }
		    default:
		        break;
		    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Cancelled or failed picks do nothing. The gallery Uri comes from the result Intent, and
	    // the camera Uri from the static fileUri set before the camera was launched.
	    switch (requestCode) {
	    case SELECT_PICTURE:
	        if(resultCode==Activity.RESULT_OK){
	        	Uri selectedImage = data.getData();
	        	new UploadProfilePicTask().execute(selectedImage);
	        }
	        break;
	    case TAKE_PICTURE:
	        if(resultCode==Activity.RESULT_OK){
	            // Image captured and saved to fileUri specified in the Intent
	        	new UploadProfilePicTask().execute(fileUri);
	        }
	        break;
	    }
	}
	/**
	 * Uploads the picture off the UI thread while the API loader is shown, then updates the view
	 * and the Uri returned by onBackPressed.
	 */
	public class UploadProfilePicTask extends AsyncTask<Uri, Void, Response>{
		Uri uri;
		@Override
		protected Response doInBackground(Uri... params) {
			// Kept so onPostExecute, on the UI thread, can decode and display the same image that
			// was uploaded.
			uri=params[0];
			return api.uploadProfilePicture(params[0]);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			uploadDialog.dismiss();
			api.setDialogMessage(getString(R.string.uploading_file));
			api.showLoader();
		}
		@Override
		protected void onPostExecute(Response result) {
			api.hideLoader();
			// The loader text goes back to the generic message so later loads through this API
			// object do not show the upload text.
			api.setDialogMessage(getString(R.string.loading));
			// A non-OK code shows the response text and leaves picChanged and returnWithUri
			// unchanged.
			if(result.getCode()!=Request.RESPOSE_OK){
				Toast.makeText(getApplicationContext(), result.toString(), Toast.LENGTH_LONG).show();
			}else{
				returnWithUri=uri;
				try {
					Bitmap bit=MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);

					int widt = 512;
		            // Height keeps the aspect ratio at width 512: a 2000x1500 image gives
		            // (int)(1500*0.256)=384, so the copy is 512x384.
		            int heigh = (int) (bit.getHeight() * (512.0 / bit.getWidth()));
		            Bitmap scaledBitmap=Bitmap.createScaledBitmap(bit, widt, heigh, true);
					profile.setImageBitmap(scaledBitmap);
					// The scaled copy is inserted into MediaStore, and its Uri replaces the
					// original one as the value returned, unless the insert fails.
					Uri scaledUri=getImageUri(getApplicationContext(), scaledBitmap);
					if(scaledUri!=null) returnWithUri=scaledUri;
				} catch (IOException e) {
					// When the image cannot be decoded, the view loads the Uri directly and the
					// original Uri remains the result.
					profile.setImageURI(uri);
				}
				
				// Set even when decoding failed, because the upload itself succeeded.
				picChanged=true;
			}
		}
	}
	@Override
	public void onBackPressed() {
		// cancel(false) lets running loaders finish their current work without interruption.
		if(uploadingPicture!=null)
			uploadingPicture.cancel(false);
		
		if(qrTask!=null)
			qrTask.cancel(false);
		
		// With a new picture, the activity finishes with RESULT_OK and the image Uri under
		// "imagePath" instead of taking the default back action.
		if(!picChanged)
			super.onBackPressed();
		else{
			Intent intent = new Intent();
	        intent.putExtra("imagePath", returnWithUri.toString());
	        setResult(Activity.RESULT_OK, intent);
	        finish();
		}
	}
	/**
	 * Stores the bitmap as a new MediaStore image titled "Title" and returns its Uri, or null when
	 * the insert returns no path.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	    String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
	    return path == null ? null : Uri.parse(path);
	}
	/**
	 * Fingerprint dialog currently on screen, if any; cancelled on a successful read and in
	 * onDestroy.
	 */
	FingerPrintDialog dialog;
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
	}
	/**
	 * Logout: asks the C2DM service to unregister, ignoring any error, logs an analytics event and
	 * interrupts the loaders. It then removes the identity keys from the Profile preferences,
	 * keeping "lang", deletes stored notifications and restarts Settings so its onCreate checks
	 * the login again.
	 */
	private void closeSession(){
		try {
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; the empty
			// Intent only serves to identify this app to the service.
			unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			startService(unregIntent);
		}catch (Exception e) {
		}
		// Log the button click
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Tancar-Sessio");
		mFirebaseAnalytics.logEvent("Tancar_Sessio", params);
		clearLoaderTasks();
		SharedPreferences.Editor editor = getSharedPreferences("Profile",Context.MODE_PRIVATE).edit();
		editor.remove("name");
		editor.remove("uid");
		editor.remove("surname");
		editor.remove("signature");
		editor.remove("timestamp");
		editor.remove("isTitular");
		// commit writes synchronously, so the keys are already gone when the restarted Settings
		// reads the profile.
		editor.commit();
		
		
		data.delNotifications();
		Intent nextScreen = new Intent();
		nextScreen.setClass(this, Settings.class);
		nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(nextScreen);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// cancel(true) also interrupts tasks that are running when the screen stops for good. A
		// screen opened from here only hides it, and the picture and QR still arrive.
		if(isFinishing()) clearLoaderTasks();
	}
	/**
	 * cancel(true) may interrupt the loader threads; it is used on logout and when finishing,
	 * unlike the non-interrupting cancel in onBackPressed.
	 */
	void clearLoaderTasks(){
		if(uploadingPicture!=null)
			uploadingPicture.cancel(true);
		if(qrTask!=null)
			qrTask.cancel(true);
	}
}
