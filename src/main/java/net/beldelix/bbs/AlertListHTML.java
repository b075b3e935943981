/*
 * Shows the locally stored alerts as an HTML list inside a WebView, built from DataSQL rows and
 * the alerts.html asset template. onCreate sends users without saved profile data to Login;
 * otherwise it renders the list, and if the store is empty on that first render it starts a
 * background sync and renders again when the sync ends. Commands coming back from the page through
 * WVClient.command record the last tapped item or mark a message read locally, in the notification
 * tray and on the server. An UpdateView broadcast re-renders with a sound and vibration, and the
 * options menu deletes the last tapped alert or all alerts.
 */
package net.beldelix.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;

import lib.DataSQL;
import lib.Utils;
import lib.WVClient;

import objects.Alert;

public class AlertListHTML extends Activity {

	/**
	 * Registered in onCreate before the login check and unregistered in onDestroy.
	 */
	private COFBBroadcastReceiver receiver;

	/**
	 * Static and shared by every instance of this activity, created only by the first onCreate
	 * that finds it null; the same holds for profile.
	 */
	private static DataSQL data;

	private Context ctx;

	private ProgressBar loader;

	private TextView infoText = null;
	/**
	 * Keeps the empty-store sync in updateTableContent to at most one run per instance.
	 */
	private boolean updated = false;

	private static SharedPreferences profile;

	WebView webView;

	/**
	 * Id of the item last reported by the page's "lastTap" command; menu item 1 deletes this id,
	 * and it stays null until a tap is reported.
	 */
	private String currentLongFocus = null;

	/**
	 * Set in onCreate after the login check and read by the background tasks, which run off the
	 * main thread.
	 */
	private static String device_id, user_id;

	/**
	 * Alert count from the last render, kept so the "readMessage" command can refresh the counter
	 * without rebuilding the page.
	 */
	int total = 0;

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_list_html);

		ctx = this;

		this.setTexts();

		if (data == null) data = new DataSQL(this, null, 1);
		if (profile == null) profile = getSharedPreferences("Profile", Context.MODE_PRIVATE);

		infoText = findViewById(R.id.infoText1);
		webView = findViewById(R.id.alertsWV);

		// Progress bar shown while loading
		loader = findViewById(R.id.wvLoader);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setLongClickable(true);
		// A long press anywhere on the page opens the options menu, whose single-delete item acts
		// on currentLongFocus.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				openOptionsMenu();
				return true;
			}
		});

		webView.setWebViewClient(new WVClient(null, false) {
			@Override
			public void command(String command, String[] params) {
				// params[1] carries the alert id, so both commands require at least two
				// parameters; Integer.parseInt throws if that id is not numeric.
				if(command.equals("lastTap") && params.length > 1){
					currentLongFocus = params[1];
				}else if(command.equals("readMessage") && params.length > 1){
					// The read flag is stored first so getReadedAlerts counts it, then the counter
					// is redrawn with the stored total, the tray notification with the same
					// numeric id is cancelled and the server is told in the background; the page
					// itself is not reloaded.
					data.readNotification(Integer.parseInt(params[1]));
					int readeds = data.getReadedAlerts();
					setTexts(total, readeds);
					NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(Integer.parseInt(params[1]));
					mFirebaseAnalytics = FirebaseAnalytics.getInstance(AlertListHTML.this);
					mFirebaseAnalytics.setCurrentScreen(AlertListHTML.this, "Notificacions - Detall", null);
					new ReadRemoteMessage().execute(params[1]);
				}
			}
			@Override
			public void startLoading() {
				showLoader();
			}
			@Override
			public void finishLoading() {
				hideLoader();
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("net.beldelix.bbs.UpdateView");

		this.receiver = new COFBBroadcastReceiver();

		// From API 34 a receiver registered at runtime must state whether it is exported, so the
		// three-argument call is used there and the older call below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
		}else{
			registerReceiver(receiver, intentFilter);
		}

		// Without valid profile data the activity finishes before the locale, ids and list are set
		// up.
		if (Utils.checkUserInfo(profile) == false) {

			// User is not logged
			Intent launchNextActivity;
			launchNextActivity = new Intent(getBaseContext(), Login.class);
			startActivity(launchNextActivity);
			finish();
			return;
		}

		Utils.setupLocale(this, profile.getString("lang", "ca"));
		device_id = Utils.generateDeviceId(this);
		user_id = profile.getString("uid", null);

		// If no notifications then load the first X
		updateTableContent(true);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "Notificacions", null);
	}

	/**
	 * With first true, an empty store and no sync yet, it only starts LongOperation, whose
	 * onPostExecute calls back with false so the page is rendered even if the store is still
	 * empty; otherwise it redraws the counter, builds one list item per alert and loads the filled
	 * template.
	 */
	private void updateTableContent(boolean first){

		Alert[] alerts = data.getNotifications();

		// If no notifications then load the first X
		if (first && (alerts.length == 0) && (updated == false)) {
			new LongOperation().execute("");
			updated = true;
			return;
		}

		int readeds = data.getReadedAlerts();
		total = alerts.length;
		setTexts(total, readeds);

		String html = "";

		for (Alert alert : alerts){
			// Read alerts (readed above 0) get icavis.png and no extra class; an unread alert with
			// readed 0 gets icavisnou.png, " title-h" on its header and data-unread="1".
			String image = (alert.readed > 0) ? "icavis.png" : "icavisnou.png";
			String classH = (alert.readed > 0) ? "" : " title-h";
			// The id and title are HTML-encoded through htmlText, while content is inserted
			// unchanged into the body span.
			html+= String.format("<li data-id=\"%s\" data-unread=\"%d\" unreadData class=\"alert-ui %s\"><div class=\"disable-select collapsible-header valign-wrapper%s\"><img src=\"%s\" height=\"35\">%s<div class=\"collapsible-icon\">&#10094;</div></div><div class=\"disable-select collapsible-body\"><span>%s</span></div></li>",htmlText(alert.id), alert.readed > 0 ? 0:1, "", classH, image, htmlText(alert.title), alert.content);
		}
		// Every occurrence of [CONTENT] is replaced; if the asset cannot be read the page is
		// loaded empty.
		String idx = readFile("alerts.html");
		idx = idx.replace("[CONTENT]", html);

		// The asset folder is the base URL, so relative names such as icavis.png resolve against
		// the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/", idx, "text/html", "UTF-8", "");
	}

	private static String htmlText(String value) {
		return (value == null) ? "" : TextUtils.htmlEncode(value);
	}

	/**
	 * Sizes the buffer from available(), reads once and decodes with the platform default charset;
	 * an IOException is swallowed and yields an empty string.
	 */
	public String readFile(String file) {
		String contents = "";
		try {
			InputStream is = getAssets().open(file);

			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			contents = new String(buffer);
		} catch (IOException ex) {}
		return contents;
	}

    /**
     * Sets the header title, from the "pageTitle" extra if present
     */
    private void setTexts() {
		// Header title
		TextView textTitle = findViewById(R.id.textHeader);
		Bundle extras = getIntent().getExtras();
		if(extras == null || extras.getString("pageTitle") == null){
			textTitle.setText(this.getString(R.string.notices));
		} else {
			textTitle.setText(extras.getString("pageTitle"));
		}
		
	}

    /**
     * The singular title is used when a count is exactly 1; total 3 with readeds 1 gives "3
     * alertsTitle (1 readed)", total 2 with readeds 2 gives "2 alertsTitle (allReaded)", and total
     * 0 shows no parenthesis.
     */
    private void setTexts(int total, int readeds){

        // Alerts counter
		String alertsTitle = (String) ((total == 1) ? getText(R.string.alertTitle) : getText(R.string.alertsTitle));
		String readedTitle = (String) ((readeds == 1) ? getText(R.string.readed) : getText(R.string.readeds));
		String readed = (total == readeds) ? " (" + getText(R.string.allReaded) + ")" : " (" + readeds + " " + readedTitle + ")";

		String text1 = total + " " + alertsTitle;
		if(total > 0){
			text1 += readed;
		}
		infoText.setText(text1);
	}

    /**
     * Renders with first false, so a resume never starts a sync; after onCreate this renders the
     * list a second time.
     */
    protected void onResume(){
		super.onResume();
		updateTableContent(false);
	}

    protected void onDestroy() {
		 super.onDestroy();
        this.unregisterReceiver(this.receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(1, 1, 1, getString(R.string.delAlerts)).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(2, 2, 2, getString(R.string.delAllAlerts)).setIcon(android.R.drawable.ic_menu_delete);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1:

			String idx = currentLongFocus;
			data.delNotification(idx);
			updateTableContent(false);
			return true;

		case 2:

			data.delNotifications();
			updateTableContent(false);
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the list, plays the default notification sound with any exception ignored, then
	 * vibrates for 1000 ms.
	 */
	private class COFBBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			updateTableContent(false);

			try {
				//Play notification default
				int alert = RingtoneManager.TYPE_NOTIFICATION;
				Uri sound = RingtoneManager.getDefaultUri(alert);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), sound);
				r.play();
			} catch (Exception e) { }

			//vibration
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(1000);
		}
	}

	private void showLoader() {
		loader.setVisibility(View.VISIBLE);
	}

	private void hideLoader() {
		loader.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs Utils.synchroAlerts with the static ids off the main thread while the loader is
	 * visible, then renders the stored alerts with first false.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Utils.synchroAlerts(device_id, user_id, getBaseContext(), false);
			return null;
		}


		@Override
		protected void onPreExecute() {
			showLoader();
		}

		@Override
		protected void onPostExecute(String result) {
			updateTableContent(false);
			hideLoader();
		}
	}

	/**
	 * params[0] is the alert id passed by the "readMessage" command, sent to the server off the
	 * main thread.
	 */
	private class ReadRemoteMessage extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			Utils.readMessage(device_id, user_id, params[0], getBaseContext());
			return null;
		}
	}

	/**
	 * Assigned in onCreate and again on each "readMessage" command.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
}
