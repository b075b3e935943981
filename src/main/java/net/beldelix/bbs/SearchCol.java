/*
 * Collects a name, surnames and an ncol value, then opens the matching list in WebContainer.
 * onCreate applies the profile language, sends users without stored info to Login, sets the header
 * title and attaches one search-key listener to the three fields. doSearch checks that at least
 * one field is filled and builds a URL query. It logs that query to Firebase Analytics and passes
 * WebContainer a Category holding the list URL.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import lib.API;
import lib.EditTextCofb;
import lib.User;
import lib.Utils;

import objects.Category;

public class SearchCol extends Activity {

	
	/**
	 * Static, so the preferences handle is fetched once and shared by later instances.
	 */
	private static SharedPreferences profile;
	private EditTextCofb nameSearch, surnamesSearch, ncolSearch;
	private TextView errorText;
	User user;
	FirebaseAnalytics mFirebaseAnalytics;
	TextInputLayout numl;
	API api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (profile == null)
			profile = getSharedPreferences("Profile", MODE_PRIVATE);
		// The language defaults to "ca" and is applied before the layout is inflated.
		Utils.setupLocale(this, profile.getString("lang", "ca"));

		setContentView(R.layout.search_col);

		if (!Utils.checkUserInfo(profile)) {
			startActivity(new Intent(getBaseContext(), Login.class));
			finish();
		}
		
		api = new API(this);
		user = new User(this);
		
		setTexts();
		setButtons();

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "Col·legiats - Cerca", null);
	}

	private void setTexts() {
		
		TextView tx = (TextView)findViewById(R.id.textHeader);
		// check if there is some information on this class
		Bundle bundle = getIntent().getExtras();
		// An optional "pageTitle" extra overrides the default header text.
		if (bundle != null && bundle.getString("pageTitle") != null){
			tx.setText(bundle.getString("pageTitle"));
		}else{
			tx.setText(R.string.searchCol);
		}
		
		// This layout shows the error for the whole form, not only for the ncol field.
		numl = findViewById(R.id.input_layout_ncol);
	}

	private void setButtons() {
		errorText = (TextView)findViewById(R.id.errorText);
		nameSearch = (EditTextCofb)findViewById(R.id.nameSearch);
		surnamesSearch = (EditTextCofb)findViewById(R.id.surnamesSearch);
		ncolSearch = (EditTextCofb)findViewById(R.id.ncolSearch);
		// One listener serves all three fields; it searches only on the keyboard's search action
		// but returns true for every action, so other actions are consumed here too.
		TextView.OnEditorActionListener enterDo = new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH)
		        	doSearch(v);
		        return true;
		    }
		};
		nameSearch.setOnEditorActionListener(enterDo);
		surnamesSearch.setOnEditorActionListener(enterDo);
		ncolSearch.setOnEditorActionListener(enterDo);
	}
	
	public void doSearch(View v){
		 // Moves focus to the field that triggered the search.
		 v.requestFocus();
		String name = nameSearch.getText().toString();
		String surnames = surnamesSearch.getText().toString();
		String ncol = ncolSearch.getText().toString();
		
		// At least one field must be non-empty; the error text is fetched in the user's language.
		if (name.equals("") && surnames.equals("") && ncol.equals("")){
			numl.setError(Utils.getStringByLocale(this, R.string.error_search, user.getLang()));
		}else{
			// Clears the error shown by an earlier empty search.
			numl.setError("");
			// Name and surnames go through Utils.stripAccents and are URI-encoded, while the ncol
			// value is only encoded; e.g. an ncol of 1234 ends the query with &numCol=1234.
			String query = "name="+Uri.encode(Utils.stripAccents(name))+"&surnames="+Uri.encode(Utils.stripAccents(surnames))+"&numCol="+Uri.encode(ncol);
			
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Collegiats");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Cerca");
			bundle.putString("content", query);
			// The full query is sent as the event's content parameter.
			mFirebaseAnalytics.logEvent("Collegiats", bundle);
			
			Intent intent = new Intent();
			intent.setClass(v.getContext(), WebContainer.class);
			// WebContainer receives a Category under the "Category" extra: id 1, a localized
			// results title, the remote-page type from Settings and the list URL from
			// api.collegiateListURL.
			intent.putExtra("Category",new Category(1, Utils.getStringByLocale(this, R.string.results, user.getLang()), null,
					Settings.COLLEGIATES_REMOTE_PAGE,0,null,null, 0, api.collegiateListURL(query)));
			startActivity(intent);
		}
	}
}
