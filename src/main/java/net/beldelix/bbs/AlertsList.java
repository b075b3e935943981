/*
 * Shows the locally stored alerts in a ListView through CustomAdapter and the alert_row layout.
 * onCreate sends users without saved profile data to Login; otherwise it renders the list,
 * starting a one-time background sync if the store is empty on that first render. Pull to refresh
 * runs the same sync without the blocking dialog, and an UpdateView broadcast re-renders with a
 * sound and vibration. Tapping a row marks it read locally and on the server, updates the row and
 * counter, cancels its tray notification and opens AlertDetail; a long press records the row's id
 * and opens the menu that deletes it.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import lib.CustomAdapter;
import lib.DataSQL;
import lib.Utils;

import objects.Alert;

public class AlertsList extends Activity {

	private COFBBroadcastReceiver myReceiver;

	private static DataSQL data;

	private Context ctx;

	/**
	 * Static, so the static hideProgressDialog can reach whichever dialog was created last.
	 */
	private static ProgressDialog pbarDialog;


	private ListView listV = null;
	private TextView infoText = null;
	/**
	 * disableProgressBar is set by pull to refresh so LongOperation skips the dialog, and reset
	 * when that sync ends.
	 */
	private boolean updated = false, disableProgressBar = false;

	private SwipeRefreshLayout swipeLayout;

	private static SharedPreferences profile;

	private String currentLongFocus = null;

	private static String device_id, user_id;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_list);

		ctx = this;

		// Pull to refresh
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// The swipe spinner is cleared at once; onPostExecute clears it again for the
				// swipe path.
				swipeLayout.setRefreshing(false);
				disableProgressBar = true;
				new LongOperation().execute("");
			}
		});

		listV = (ListView) findViewById(R.id.listOption);

		listV.addFooterView(new View(this), null, true);

		this.setTexts();

		if (data == null) data = new DataSQL(this, null, 1);
		if (profile == null) profile = getSharedPreferences("Profile", Context.MODE_PRIVATE);

		infoText = (TextView) findViewById(R.id.infoText1);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("net.beldelix.bbs.UpdateView");

		this.myReceiver = new COFBBroadcastReceiver();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(myReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		}else{
			registerReceiver(myReceiver, intentFilter);
		}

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

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "Notificacions", null);
	}

	/**
	 * Builds a new adapter and new listeners on each call; the listeners capture this call's
	 * alerts array, so positions always index the array behind the current adapter.
	 */
	private void updateTableContent(boolean first){
		final Alert[] alerts = data.getNotifications();

		// If no notifications then load the first X
		if (first && (alerts.length == 0) && (updated == false)) {
			new LongOperation().execute("");
			updated = true;
			return;
		}

		int readeds = data.getReadedAlerts();
		final int total = alerts.length;
		setTexts(total, readeds);

		CustomAdapter adapter = new CustomAdapter(this, R.layout.alert_row, alerts);
		// Registered on each render.
		registerForContextMenu(listV);
		listV.setAdapter(adapter);
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long arg3) {
				Alert notice = alerts[pos];

				// Mark as read on the local DB
				data.readNotification(Integer.parseInt(notice.id));

				// Update read image
				ImageView circle = v.findViewById(R.id.readedIm);
				circle.setVisibility(View.VISIBLE);

				// Mark as read remotely
				Utils.readMessage(device_id, user_id, notice.id, v.getContext());

				// If alert was on unread mode then update counter
				if(notice.readed <= 0){
					notice.readed = 1;
					int readeds = data.getReadedAlerts();
					setTexts(total, readeds);

					TextView label = (TextView) v.findViewById(R.id.label);
					label.setTextColor(getResources().getColor(R.color.title_input));
					circle.setImageResource(R.drawable.check);
				}

				// Remove notification
				NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				// The tray notification id is the alert id parsed as an int, so a non-numeric id
				// throws here.
				notificationManager.cancel(Integer.parseInt(notice.id));

				Intent intent = new Intent(v.getContext(), AlertDetail.class);
				intent.putExtra("Notice", notice);
				startActivity(intent);
			}
		});

		listV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos, long arg3) {
					Alert notice = alerts[pos];
					// Stored so that menu item 1 can delete this alert after openOptionsMenu.
					currentLongFocus = notice.id;
					((Activity) ctx).openOptionsMenu();
				return true;
			}
		});
	}

    /**
     * Sets the header title, from the "pageTitle" extra if present
     */
    private void setTexts() {
		// Header title
		TextView textTitle = (TextView) findViewById(R.id.textHeader);
		Bundle extras = getIntent().getExtras();
		if(extras == null || extras.getString("pageTitle") == null){
			textTitle.setText(this.getString(R.string.notices));
		} else {
			textTitle.setText(extras.getString("pageTitle"));
		}
		
	}

    /**
     * The singular title is used when a count is exactly 1; total 1 with readeds 0 gives "1
     * alertTitle (0 readeds)", and total 4 with readeds 4 gives "4 alertsTitle (allReaded)".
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
	 * Runs Utils.synchroAlerts off the main thread, then re-renders; whether a dialog or the swipe
	 * spinner is cleared depends on disableProgressBar, which was read when the task started.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Utils.synchroAlerts(device_id, user_id, getBaseContext(), false);
			return null;
		}

		@Override
		protected void onPreExecute() {
			if(!disableProgressBar) createProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			updateTableContent(false);
			if(!disableProgressBar){
				hideProgressDialog();
			}else{
				swipeLayout.setRefreshing(false);
				disableProgressBar = false;
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

    /**
     * Replaces the static dialog with a new spinner that the user cannot cancel.
     */
    public void createProgressDialog(){
		pbarDialog = new ProgressDialog(AlertsList.this);
		pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pbarDialog.setMessage(this.getString(R.string.loading) + "...");
		pbarDialog.setCancelable(false);
		pbarDialog.show();
	}

    /**
     * The null check covers a call made before any dialog was created.
     */
    public static void hideProgressDialog() {
		if (pbarDialog != null) {
			pbarDialog.dismiss();
		}
	}

    /**
     * Renders with first false, so resuming never starts a sync.
     */
    protected void onResume(){
		super.onResume();
		updateTableContent(false);
	}

    protected void onDestroy() {
		 super.onDestroy();
        this.unregisterReceiver(this.myReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only item 1 exists here, the single-alert delete handled below.
		menu.add(1, 1, 1, getString(R.string.delAlerts)).setIcon(android.R.drawable.ic_menu_delete);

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
}
