/*
 * Lets the user reorder the app's menu categories by dragging rows, and saves each new position to
 * the local database. onCreate opens the shared database and profile, sends users without valid
 * stored info to Login, wires up the drag-sort list and starts GetDataTask. That task shows a
 * spinner and synchronises categories with the server off the UI thread. Back on the UI thread it
 * builds the list with a header row put first. Dragging stays off until the header's right-hand
 * button toggles edit mode, and the back key returns RESULT_OK to the caller.
 */
package net.beldelix.bbs;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import lib.CustomAdapterCategory;
import lib.DataSQL;
import lib.Utils;

import objects.Category;

public class Others extends ListActivity {

	CustomAdapterCategory adaptor;
	TextView rightItem = null;
	/**
	 * Edit-mode flag; it starts false, so the list opens with dragging disabled, and the toolbar
	 * button set up in setTexts flips it.
	 */
	boolean editabletable = false;
	DragSortListView lv = null;
	/**
	 * Index of a row whose idc is -1; drop refuses to move the row at this index. setData sets it
	 * one past the last row, and each drop rescans the list for it.
	 */
	int indexNoVisibles = -1;
	ArrayList<Category> categories = null;
	/**
	 * Handed to the adapter; it is cleared when synchronisation throws, so the list is then built
	 * with false.
	 */
	boolean forceImageViewdownload = true;
	/**
	 * Static and created once per process, so every instance of this screen shares the database
	 * helper and the preferences.
	 */
	private static DataSQL data;
	private static SharedPreferences profile;
	/**
	 * Static so that hideProgressDialog can be static; each GetDataTask replaces it, and onDestroy
	 * dismisses and clears it.
	 */
	private static ProgressDialog pbarDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others);
		if (data == null) {
			data = new DataSQL(this, null, 1);
		}
		if (profile == null) {
			profile = getSharedPreferences("Profile", MODE_PRIVATE);
		}
		// Without valid stored user info the screen opens Login and returns before any view or
		// task is set up.
		if (!Utils.checkUserInfo(profile)){
			startActivity(new Intent(getBaseContext(), Login.class));
			finish();
			return;
		}
		rightItem = (TextView)findViewById(R.id.rightTx);
		
		lv = (DragSortListView) this.getListView(); 
		lv.setDragEnabled(editabletable);
		lv.setDropListener(onDrop);
		lv.setRemoveListener(onRemove);
		setTexts();
		
		FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Personalitzar Menú", null);
		
		// The adapter exists only after this task's onPostExecute has run setData.
		new GetDataTask().execute((Void) null);
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Position 0 holds the header row, so it can't be dragged or covered by a drop, and
			// the row at indexNoVisibles can't be dragged either; e.g. dragging row 3 to 1 moves
			// it to the top, while a drop with to == 0 is ignored.
			if (from != 0 && from != indexNoVisibles && to != 0) {
				Category c = adaptor.getItem(from);
				adaptor.remove(c);
				adaptor.insert(c, to);
				// Stores each category's index in categories as its order and skips rows with idc
				// -1, so with the header at 0 the first real category gets order 1.
				for (int i = 0; i < categories.size(); i++){
					if (categories.get(i).idc != -1){
						data.changeCategoryOrder(categories.get(i).idc, i);
					}else{
						indexNoVisibles = i;
					}
				}
				adaptor.notifyDataSetChanged();
			}
		}
	};
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Removes the row from the adapter only; nothing is written to the database here.
			adaptor.remove(adaptor.getItem(which));
		}
	};
	private void setData(){
		// Loads categories for the profile language, which defaults to "ca".
		categories = data.getCategories(profile.getString("lang", "ca"), -1);
		// Header row with idc -1, which drop keeps fixed at position 0.
		categories.add(0, new Category(-1, getString(R.string.categories_visibles), null, 0,0, null, null, 0));
		indexNoVisibles = categories.size();
		adaptor = new CustomAdapterCategory(Others.this, R.layout.alert_row, categories, forceImageViewdownload);
		setListAdapter(adaptor);
	}
	private void setTexts(){
		((TextView)findViewById(R.id.textHeader)).setText(R.string.admin_menu);
		rightItem.setText(R.string.order);
		rightItem.setVisibility(View.VISIBLE);
		LinearLayout toolbar = (LinearLayout)findViewById(R.id.rightItem);
		toolbar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// The adapter redraws in its edit layout, the label switches between order and
				// done, and dragging follows the flag.
				editabletable = !editabletable;
				adaptor.setEditableView(editabletable);
				adaptor.notifyDataSetChanged();
				if (editabletable){
					rightItem.setText(R.string.done);
				}else{
					rightItem.setText(R.string.order);
				}
				lv.setDragEnabled(editabletable);
			}
		});
	}
	/**
	 * Runs on GetDataTask's background thread, which catches any exception it throws.
	 */
	private void synchroCategories() throws Exception{
		String idDevice = Utils.generateDeviceId(this);
		Utils.synchroCategories(idDevice, profile.getString("uid", null), this);
	}

	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			createProgressDialog();
		}
		@Override
		protected String doInBackground(Void... params) {
			try{
				synchroCategories();
			}catch(Exception ex){
				// The failure is not reported; the list still loads from the local database, with
				// the adapter flag set to false.
				forceImageViewdownload = false;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the adapter is built only once synchronisation has
			// finished or failed.
			setData();
			hideProgressDialog();
			super.onPostExecute(result);
		}

	}

	@Override
	public void onBackPressed() {
		// Hides any spinner before finishing, then reports RESULT_OK with an "update" extra to the
		// caller.
		hideProgressDialog();
		Intent intent = new Intent();
		intent.putExtra("update", "noNull");
	    setResult(RESULT_OK, intent);
	    finish();
	}
	public void createProgressDialog(){
		pbarDialog = new ProgressDialog(Others.this);
		pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pbarDialog.setMessage(getString(R.string.updating_categories)+"...");	
		pbarDialog.setCancelable(false);
		pbarDialog.show();
	}
	/**
	 * Does nothing when no dialog has been created.
	 */
	public static void hideProgressDialog(){
		if (pbarDialog != null){
			pbarDialog.dismiss();
			pbarDialog.hide();
		}
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(pbarDialog != null) {
           pbarDialog.dismiss();
           pbarDialog = null;
        }
	}
}
