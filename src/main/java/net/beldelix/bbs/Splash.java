/*
 * Launch screen that prepares process-wide state and then routes the user. It initializes
 * Firebase, loads the Profile preferences and database once per process, registers the device with
 * its push token and defaults the language to "ca". It also starts an hourly background job that
 * synchronises categories and replays pending requests stored in DataSQL, dispatching each by its
 * action. After two seconds it opens Home when the stored profile passes checkUserInfo, otherwise
 * Login.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lib.DataSQL;
import lib.Utils;

import objects.PendingReq;

public class Splash extends Activity{

	private String device_id = null;
	/**
	 * Static and created once, so the hourly job can keep using the preferences and database after
	 * this activity finishes.
	 */
	private static SharedPreferences profile;
	private static DataSQL data;
	/** The hourly sync of this process, started by the first Splash. */
	private static ScheduledExecutorService scheduler;
	
	private static final String SENDER_ID = "YOUR_SENDER_ID";
	
	public static double CURRENT_VERSION=3.7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		FirebaseApp.initializeApp(this);
		if (profile == null)
			profile = getSharedPreferences("Profile",Context.MODE_PRIVATE);
		if (data == null)
			data = new DataSQL(this, null, 1);
		try {
			// If the device id cannot be generated, device_id stays null and updateGCM(true)
			// registers with an empty token.
			device_id = Utils.generateDeviceId(this);
			updateGCM(false);
		} catch (Exception e1) {
			updateGCM(true);
		}
		if (profile.getString("lang", null) == null) {
			SharedPreferences.Editor editor = profile.edit();
			editor.putString("lang", "ca");
			editor.commit();
		}
		
		// hourly: synchronise categories and retry pending requests
		if (scheduler == null) {
			scheduler = Executors.newScheduledThreadPool( 5 );
			scheduler.scheduleWithFixedDelay(
				new Runnable(){
				@Override
				public void run(){
					try{
						synchroCategories();
					}catch (Exception e) {
					}
					PendingReq[] reqs=data.getPendingReqs();
					if(reqs!=null){
						for(int i=0;i<reqs.length;i++){
							// "del" unregisters the phone, "update" re-registers the token, and
							// "read" marks the notification given by value as read; any other
							// action is skipped.
							if(reqs[i].action.equalsIgnoreCase("del")){
								unregisterPhone();
							}
							else if(reqs[i].action.equalsIgnoreCase("update")){
								try {
									updateGCM(false);
								} catch (Exception e1) {
									updateGCM(true);
								}
							}else if(reqs[i].action.equalsIgnoreCase("read")){
								readMessage(""+reqs[i].value);
							}
							try {
								// Spaces consecutive requests by 300 ms more than the request
								// timeout.
								Thread.sleep(Utils.TIMEOUT_REQUESTS_MS+300);
							} catch (InterruptedException e) {}
						}
					}
				}
				},0,3600,TimeUnit.SECONDS 
			);
		}
		
		// Routing runs 2000 ms later on the main thread.
		new Handler().postDelayed(new Runnable() {

			/*
			 * Showing splash screen with a timer.
			 */

			@Override
			public void run() {
				if (!Utils.checkUserInfo(profile)/* check user profile*/) {
					Intent i = new Intent(getBaseContext(), Login.class);
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(getBaseContext(), Home.class);
					i.putExtra("killActivity", false);
					startActivity(i);
					finish();

				}
			}
		}, 2000);
	}

	private void closeSession(){
		SharedPreferences.Editor editor = profile.edit();
		editor.remove("name");
		editor.remove("uid");
		editor.remove("surname");
		editor.remove("signature");
		editor.remove("timestamp");
		editor.remove("isTitular");
		editor.commit();
	}
	private void updateGCM(boolean simple){
		// simple=true sends an empty token; otherwise the current Firebase token is sent only when
		// its length is above zero.
		if(simple){
			Utils.updateDevice(device_id, "", profile.getString("uid", null), profile.getString("name", null), profile.getString("surname", null), this);
		}else{
			String id = FirebaseInstanceId.getInstance().getToken();
	        if (id.length() > 0) 
	        	Utils.updateDevice(device_id, id, profile.getString("uid", null), profile.getString("name", null), profile.getString("surname", null), this);
		}
	}
	private void unregisterPhone(){
		// Unregisters only when the stored profile fails checkUserInfo and a non-empty token
		// exists.
		if(!Utils.checkUserInfo(profile)){
			String regId = FirebaseInstanceId.getInstance().getToken();
			if(regId != null && !regId.equals(""))
				Utils.del(device_id, profile.getString("uid", null), regId, this);
		}
	}
	private void readMessage(String notificationId){
		Utils.readMessage(device_id, profile.getString("uid", null), notificationId, this);
	}
	private void synchroCategories() throws Exception{
		Utils.synchroCategories(Utils.generateDeviceId(this), profile.getString("uid", null), this);
	}
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... params) {
			String r = "";
			try {
				synchroCategories();
			} catch (Exception e) {
			}
			return r;
		}

	}

}
