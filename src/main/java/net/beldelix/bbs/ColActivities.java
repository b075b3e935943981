/*
 * Builds an activity filter from a name, a thematic area, start and end dates and a type. The last
 * values are kept in the "CustomData" preferences, and the filter is returned to the caller as a
 * query string. The area is picked in a dialog listing areas from the local DataSQL store. Row
 * taps arrive as "net.beldelix.bbs.UpdateList" broadcasts. COFBBroadcastReceiver either replaces
 * the list with the tapped area's sub-areas or records that area as the selection. Date fields are
 * filled by date-picker dialogs chosen through the tapped view's tag. The preferences and DataSQL
 * handles are static, created once per process and shared by every instance and by the receiver.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import lib.CustomAdapterAreas;
import lib.DataSQL;
import lib.Utils;

import objects.Area;

public class ColActivities extends Activity {
	// Constantes de inicio y fin
	private static final int DATE_DIALOG_INI = 1;
	/**
	 * showDatePicker parses a view's tag into one of these ids, so a tag of "1" opens the start
	 * picker and "2" the end picker.
	 */
	private static final int DATE_DIALOG_FIN = 2;

	private static SharedPreferences customData = null;
	private static SharedPreferences profile = null;
	/**
	 * Static and lazily created, so later instances reuse it and the receiver reaches it through
	 * the class.
	 */
	private static DataSQL data = null;

	// Componentes del layout
	EditText namef;
	EditText areaf;
	EditText dateIni;
	EditText dateFin;
	Spinner typeAct;

	// Display actual para las fechas
	private int mYear;
	private int mMonth;
	/**
	 * Shared by both pickers: they start at today, and each picked date overwrites them, so a
	 * picker created afterwards opens on that date. mMonth is 0-based, as Calendar counts months.
	 */
	private int mDay;

	private String selectedAreaKey = null;
	/**
	 * The key goes into the query string; the name is only displayed and saved. Both are restored
	 * from preferences and cleared by clean.
	 */
	private String selectedAreaName = null;

	private COFBBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_filter);
		if (customData == null) {
			customData = this.getSharedPreferences("CustomData", Context.MODE_PRIVATE);
		}
		if (profile == null) {
			profile = this.getSharedPreferences("Profile", Context.MODE_PRIVATE);
		}

		if (data == null) {
			data = new DataSQL(this, null, 1);
		}

		// When the stored profile fails the check, Login is started and this activity is finished.
		if (!Utils.checkUserInfo(profile)) {
			Intent j = new Intent(getBaseContext(), Login.class);
			startActivity(j);
			finish();
		}

		IntentFilter intentFilter = new IntentFilter();
		// The action must match what the area rows broadcast, or taps in the area dialog are never
		// received.
		intentFilter.addAction("net.beldelix.bbs.UpdateList");

		// Creamos el receiver
		receiver = new COFBBroadcastReceiver();
		// Listens for "net.beldelix.bbs.UpdateList" from this app only, which is the area selection
		// sent from the list rows. Unregistered in onDestroy.
		registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

		// Set textos
		setTexts();

		// Today's date seeds both pickers until a date is chosen.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// Enlazar con los componentes del layout
		typeAct = (Spinner) findViewById(R.id.typeAct);
		namef = (EditText) findViewById(R.id.namef);
		areaf = (EditText) findViewById(R.id.areaf);

		dateIni = (EditText) findViewById(R.id.diInp);
		dateFin = (EditText) findViewById(R.id.dfInp);

		// Populate not sorted Combo
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.areas, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeAct.setAdapter(adapter);

		// TYPE_NULL keeps the soft keyboard away, so these fields change only through the pickers
		// and the area dialog.
		dateIni.setInputType(InputType.TYPE_NULL);
		dateFin.setInputType(InputType.TYPE_NULL);
		areaf.setInputType(InputType.TYPE_NULL);

		namef.setText(customData.getString("nameAct", ""));
		areaf.setText(customData.getString("areaTem", ""));
		dateIni.setText(customData.getString("diniAct", ""));
		dateFin.setText(customData.getString("dfinAct", ""));
		// Defaults to spinner position 2 when nothing is saved; clean resets to the same position.
		typeAct.setSelection(customData.getInt("typeAct", 2));
		selectedAreaKey = customData.getString("areaTemKey", null);
		// "areaTem" feeds both the field text and the selected name, so a saved area is kept if
		// applyFilter runs without a new pick.
		selectedAreaName = customData.getString("areaTem", null);

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		mFirebaseAnalytics.setCurrentScreen(this, "Activitats del Col·legi", null);

	}

	/**
	 * Ponemos valor inicial a los textos del layout, por Locale
	 */
	private void setTexts() {
		TextView title = (TextView) findViewById(R.id.textHeader);
		title.setText(R.string.activity_filter);
	}

	/**
	 * Fields because the receiver swaps this list's adapter and cancels the dialog; both stay null
	 * until showThematicArea runs.
	 */
	Dialog areasDialog = null;
	ListView areaslv = null;

	public void showThematicArea(View v) {

		areasDialog = new Dialog(this);
		areasDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		areasDialog.setContentView(R.layout.list_areas);
		areaslv = (ListView) areasDialog.findViewById(R.id.lv);
		areasDialog.setCancelable(true);

		// Called with null here, whereas the receiver passes a tapped area's ida to list its
		// sub-areas, in the profile language (default "ca").
		Area[] areas = data.getAreas(null, profile.getString("lang", "ca"));

		// With no areas the dialog is built but never shown.
		if (areas != null && areas.length != 0) {
			CustomAdapterAreas customA = new CustomAdapterAreas(this,
					R.layout.area_row, areas);
			areaslv.setAdapter(customA);
			areasDialog.show();
		}
	}

	/**
	 * Funcion para mostrar el dialog de las fechas, se identifica por flag
	 * porsi se debe recibir una fecha u otra
	 * 
	 * @param v
	 *            - Vista del dialog
	 */
	public void showDatePicker(View v) {
		// The tag must be a String holding an integer; any other text makes parseInt throw
		// NumberFormatException.
		int flag = (Integer.parseInt((String) v.getTag()));
		// The legacy showDialog calls onCreateDialog only the first time for each id and reuses
		// that dialog afterwards.
		showDialog(flag);
	}

	public void clean(View v) {
		namef.setText("");
		areaf.setText("");
		dateIni.setText("");
		dateFin.setText("");
		typeAct.setSelection(2);
		selectedAreaKey = null;
		selectedAreaName = null;
		// Opens the same "CustomData" file as customData and clears every key in it, not only the
		// filter keys.
		SharedPreferences tmpCustomData = this.getSharedPreferences("CustomData", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = tmpCustomData.edit();
		edit.clear();
		edit.commit();

	}

	/**
	 * Funcion para aplicar el filtro de actividades
	 * 
	 * @param v
	 */
	public void applyFilter(View v) {

		// Guardamos las key/value
		SharedPreferences.Editor editor = customData.edit();

		editor.putString("nameAct", namef.getText().toString());
		editor.putString("areaTem", selectedAreaName);
		editor.putString("areaTemKey", selectedAreaKey);
		editor.putString("diniAct", dateIni.getText().toString());
		editor.putString("dfinAct", dateFin.getText().toString());
		editor.putInt("typeAct", typeAct.getSelectedItemPosition());
		editor.commit();

		String ti = namef.getText().toString();
		String ar = selectedAreaKey == null ? "" : selectedAreaKey;
		String di = dateIni.getText().toString();
		String df = dateFin.getText().toString();
		// The type is sent 1-based: spinner position 2 becomes "ty=3".
		String ty = (typeAct.getSelectedItemPosition()+1)+"";
		// Values are joined without URL encoding; name "Yoga" with nothing else set and position 2
		// gives "ti=Yoga&ar=&di=&df=&ty=3".
		String query = "ti=" + ti;
		query += "&ar=" + ar;
		query += "&di=" + di;
		query += "&df=" + df;
		query += "&ty=" + ty;

		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Activitats-del-Collegi");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Filtre");
		bundle.putString("content", query);
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.logEvent("Activitats_del_Collegi", bundle);

		Intent return_int = new Intent();
		return_int.putExtra("query", query);
		// The caller reads the filter from the "query" extra of a RESULT_OK result.
		setResult(RESULT_OK, return_int);
		finish();
	}

	private void updateDateDisplay(int dateRec) {
		// Zero-padded to dd/MM/yyyy: day 5 with month index 2 gives "05/03/" followed by the year.
		String d = mDay < 10 ? "0" + mDay : mDay + "";
		// Calendar cuenta los meses desde 0
		int month = mMonth + 1;
		String m = month < 10 ? "0" + month : month + "";
		String per = d + "/" + m + "/" + mYear;
		// Any other id leaves both fields unchanged.
		switch (dateRec) {
		case DATE_DIALOG_INI:
			dateIni.setText(per);
			break;
		case DATE_DIALOG_FIN:
			dateFin.setText(per);
			break;
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListenerIni = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			ColActivities.this.mYear = year;
			ColActivities.this.mMonth = monthOfYear;
			ColActivities.this.mDay = dayOfMonth;
			ColActivities.this.updateDateDisplay(DATE_DIALOG_INI);
		}
	};
	private DatePickerDialog.OnDateSetListener mDateSetListenerFin = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			ColActivities.this.mYear = year;
			ColActivities.this.mMonth = monthOfYear;
			ColActivities.this.mDay = dayOfMonth;
			ColActivities.this.updateDateDisplay(DATE_DIALOG_FIN);
		}
	};

	/**
	 * Crea el dialog para elegir la fecha
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_INI:
			return new DatePickerDialog(this, mDateSetListenerIni, mYear,
					mMonth, mDay);
		case DATE_DIALOG_FIN:
			return new DatePickerDialog(this, mDateSetListenerFin, mYear,
					mMonth, mDay);
		}
		// Unknown ids return null, so no dialog appears.
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver is bound to this instance's
		// fields.
		unregisterReceiver(receiver);
	}
	
	private class COFBBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Area area = (Area) intent.getParcelableExtra("area");
			// The intent must carry extras; a missing "setElement" reads as false.
			boolean setElement = intent.getExtras().getBoolean("setElement");
			if (area == null) {
				return;
			}
			// Obtenemos las areas flag
			Area[] areas = ColActivities.data.getAreas("" + area.ida, ColActivities.profile.getString("lang", "ca"));
			// Drill-down rule: if the tapped area has sub-areas and setElement is false, the same
			// list shows them with setLevel(false); otherwise the tapped area becomes the
			// selection and the dialog closes.
			if (areas != null && areas.length != 0 && !setElement) {
				CustomAdapterAreas customA = new CustomAdapterAreas(context,
						R.layout.area_row, areas);
				customA.setLevel(false);
				areaslv.setAdapter(customA);
			} else {
				areaf.setText(area.value);
				selectedAreaKey = area.key;
				selectedAreaName = area.value;
				if (areasDialog != null) {
					areasDialog.cancel();
				}
			}			
		}
	}
}
